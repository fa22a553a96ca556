/*
 * Receives incoming Binder transactions for several callback interfaces through one base class,
 * with the constructor-supplied kind choosing how onTransact decodes them. Every branch first lets
 * Binder handle codes above the user range, and otherwise checks the caller's interface token
 * against the attached descriptor before decoding. Kinds 0, 2, 3 and 5 hand the raw parcel to
 * subclass hooks. Kinds 1, 4, 6 and the fallback decode typed payloads themselves and deliver
 * results by casting this to a listener or callback type, so such subclasses must implement that
 * type.
 */
package app.ipc

import android.app.PendingIntent
import android.os.BadParcelableException
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import app.billing.ResultListener
import app.callbacks.ResultCallback
import app.codec.ParcelCodec
import app.connection.ConnectionStatus
import app.parcels.ParcelReader
import app.results.FifthCallResult
import app.results.FirstCallResult
import app.results.FourthCallResult
import app.results.SecondCallResult
import app.results.ThirdCallResult
import app.review.LaunchFlowCallback
import app.review.ReviewFlowInfo
import app.reviewservice.ReviewParcels
import app.reviewservice.ServiceLinkTask
import app.signin.AccountAuthResult
import app.signin.ConsentReply
import app.signin.SignInReply
import app.tasks.TaskResults
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.C_2
import com.google.android.gms.common.api.internal.w_2
import com.google.android.gms.internal.play_billing.d_2

/** One Binder stub shared by several interfaces; [kind] selects which one onTransact serves. */
abstract class TransactionStub(@JvmField val kind: Int) : Binder(), IInterface {

  companion object {
    /** Throws if the parcel still holds unread data. */
    @JvmStatic
    fun enforceFullyRead(parcel: Parcel) {
      val marker = ParcelReader.marker
      val dataAvail = parcel.dataAvail()
      // dataAvail counts the bytes between the read position and the end, so any surplus means the
      // sender wrote more than was decoded; four extra bytes give "unread size: 4".
      if (dataAvail > 0) {
        throw BadParcelableException("Parcel data not fully consumed, unread size: $dataAvail")
      }
    }
  }

  final override fun asBinder(): IBinder = this

  /**
   * attachInterface records the descriptor, so interfaceDescriptor is non-null and same-process
   * queryLocalInterface calls get this object back.
   */
  constructor(descriptor: String, kind: Int) : this(kind) {
    this.attachInterface(this, descriptor)
  }

  /**
   * The default false reports every code as unknown for kind 3 unless a subclass overrides it.
   */
  open fun handleOptionalTransaction(code: Int, data: Parcel, reply: Parcel?): Boolean = false

  // codes above 0xFFFFFF are system transactions, handled by Binder itself
  final override fun onTransact(
    code: Int,
    data: Parcel,
    reply: Parcel?,
    flags: Int
  ): Boolean {
    // Any kind other than 0 through 6, including negative values, falls to the review-flow branch
    // at the end.
    when (kind) {
      0 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          // enforceInterface throws SecurityException when the token does not match; an instance
          // built without a descriptor fails here on the non-null assertion instead.
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (handled) return true
        // The hook's answer becomes onTransact's result, so false tells Binder the code is
        // unknown.
        return handleTransaction(code, data, reply)
      }
      1 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (!handled) {
          // The cast runs before the code is checked, so a kind-1 instance that is not a
          // ResultListener fails on any user code.
          val listener = this as ResultListener
          if (code != 1) return false
          // The payload is one int; data holding only 7 leads to onResult(7), while any trailing
          // bytes throw before the callback runs.
          val value = data.readInt()
          val marker = d_2.a
          val dataAvail = data.dataAvail()
          if (dataAvail > 0) {
            throw BadParcelableException("Parcel data not fully consumed, unread size: $dataAvail")
          }
          listener.callback.onResult(value)
        }
        // Also returns true when Binder itself handled a system code.
        return true
      }
      2 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }

        if (handled) return true
        // Unlike the other hooks this one gets data before code and no reply parcel, so kind-2
        // handlers cannot write a reply.
        return handleExtra(data, code)
      }
      3 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (handled) return true
        return handleOptionalTransaction(code, data, reply)
      }
      4 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (!handled) {
          val callback = this as ResultCallback
          // Each code reads a Status followed by one result parcelable, which must match the order
          // the sender wrote them.
          when (code) {
            1 -> {
              val status = ParcelReader.readTyped(data, Status.CREATOR)
              val result = ParcelReader.readTyped(data, FirstCallResult.CREATOR)
              enforceFullyRead(data)
              // Only code 1 forwards its decoded status and result, completing
              // callback.taskSource.
              TaskResults.complete(status, result, callback.taskSource)
            }

            // Codes 2 through 5 still decode and check the whole payload, so a malformed parcel
            // raises BadParcelableException before the UnsupportedOperationException.
            2 -> {
              ParcelReader.readTyped(data, Status.CREATOR)
              ParcelReader.readTyped(data, SecondCallResult.CREATOR)
              enforceFullyRead(data)
              throw UnsupportedOperationException()
            }

            3 -> {
              ParcelReader.readTyped(data, Status.CREATOR)
              ParcelReader.readTyped(data, ThirdCallResult.CREATOR)
              enforceFullyRead(data)
              throw UnsupportedOperationException()
            }

            4 -> {
              ParcelReader.readTyped(data, Status.CREATOR)
              ParcelReader.readTyped(data, FourthCallResult.CREATOR)
              enforceFullyRead(data)
              throw UnsupportedOperationException()
            }

            5 -> {
              ParcelReader.readTyped(data, Status.CREATOR)
              ParcelReader.readTyped(data, FifthCallResult.CREATOR)
              enforceFullyRead(data)
              throw UnsupportedOperationException()
            }

            else -> return false
          }
        }
        // Reached after code 1 completes or after Binder handled a system code.
        return true
      }
      5 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (handled) return true
        return handleStatus(data, code)
      }
      6 -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (handled) return true
        // Codes 3, 4, 6, 7 and 9 decode and discard their payload, code 8 is the only one passed
        // on, and code 5 or any other code returns false.
        return when (code) {
          3 -> {
            ParcelCodec.readTyped(data, ConnectionStatus.CREATOR)
            ParcelCodec.readTyped(data, AccountAuthResult.CREATOR)
            ParcelCodec.ensureConsumed(data)
            // The reply parcel is required here; writeNoException writes the header that the
            // caller's readException reads as success.
            reply!!.writeNoException()
            true
          }

          4 -> {
            ParcelCodec.readTyped(data, Status.CREATOR)
            ParcelCodec.ensureConsumed(data)
            reply!!.writeNoException()
            true
          }

          6 -> {
            ParcelCodec.readTyped(data, Status.CREATOR)
            ParcelCodec.ensureConsumed(data)
            reply!!.writeNoException()
            true
          }

          7 -> {
            ParcelCodec.readTyped(data, Status.CREATOR)
            ParcelCodec.readTyped(data, GoogleSignInAccount.CREATOR)
            ParcelCodec.ensureConsumed(data)
            reply!!.writeNoException()
            true
          }

          8 -> {
            val response = ParcelCodec.readTyped(data, SignInReply.CREATOR)
            ParcelCodec.ensureConsumed(data)
            val client = this as w_2
            client.c.post(C_2(client, response))
            reply!!.writeNoException()
            true
          }

          9 -> {
            ParcelCodec.readTyped(data, ConsentReply.CREATOR)
            ParcelCodec.ensureConsumed(data)
            reply!!.writeNoException()
            true
          }

          else -> false
        }
      }
      else -> {
        val handled = if (code > 0xFFFFFF) {
          super.onTransact(code, data, reply, flags)
        } else {
          data.enforceInterface(interfaceDescriptor!!)
          false
        }
        if (handled) return true
        // As in kind 1, the cast comes before the code check, so every code at this point needs a
        // LaunchFlowCallback.
        val callback = this as LaunchFlowCallback
        if (code != 2) return false
        val creator = Bundle.CREATOR
        val marker = ReviewParcels.marker
        // A leading int of 0 marks an absent bundle; any other value means the bundle's contents
        // follow.
        val bundle = if (data.readInt() == 0) null else creator.createFromParcel(data)
        val dataAvail = data.dataAvail()
        if (dataAvail > 0) {
          throw BadParcelableException("Parcel data not fully consumed, unread size: $dataAvail")
        }
        // When a link exists, this task is first removed from its pending set under the link's
        // lock and then a ServiceLinkTask is posted, all before the result is set.
        val link = callback.service.link
        if (link != null) {
          val taskSource = callback.taskSource
          synchronized(link.lock) {
            link.pendingTasks.remove(taskSource)
          }
          link.handler().post(ServiceLinkTask(link, 0))
        }
        callback.logger.log("onGetLaunchReviewFlowInfo")
        // A missing intent key yields a null intent, and a missing no-op key reads as false.
        val intent = bundle!!.get("confirmation_intent") as PendingIntent?
        val isNoOp = bundle.getBoolean("is_review_no_op")
        callback.taskSource.trySetResult(ReviewFlowInfo(intent, isNoOp))
        return true
      }
    }
  }

  abstract fun handleStatus(data: Parcel, code: Int): Boolean
  abstract fun handleExtra(data: Parcel, code: Int): Boolean
  abstract fun handleTransaction(code: Int, data: Parcel, reply: Parcel?): Boolean
}

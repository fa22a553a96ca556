/*
 * Turns Firebase data messages into local notifications through ReminderReceiver.show and passes
 * new tokens to PushSync. A note message carries its own id, title, body and channel. A social
 * message goes to Social.pushed on the game thread while PushSync reports the app in the
 * foreground. Otherwise its text is built from PushSync's localized words, with the English words
 * as the fallback.
 */
package com.zalrezo

import com.badlogic.gdx.Gdx
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class PushService : FirebaseMessagingService() {

    // Looks a text up in the given words, then in the English ones, else gives an empty string.
    private fun textOrEnglish(words: JSONObject?, key: String): String {
        var fallback: String? = null
        if (words != null) {
            var text: String? = words.optString(key)
            if (text != null) {
                // optString gives an empty string for a missing key, so an empty result counts as
                // absent and the English table is tried.
                if (text.length <= 0) {
                    text = null
                }
                if (text != null) {
                    return text
                }
            }
        }
        val english = PushSync.english(applicationContext)
        if (english != null) {
            fallback = english.optString(key)
        }
        if (fallback == null) {
            return ""
        }
        return fallback
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // Every field below is read from this copy of the payload as a string.
        val map = HashMap<String, String>(m.data)
        val type = map["type"]
        if (type == "note") {
            val id = map["id"]
            if (id != null) {
                // A note needs a numeric id and a title t, otherwise nothing is shown. The id is
                // also the notification id, and n:id@at is the key.
                val noteId = id.toIntOrNull()
                if (noteId != null) {
                    val title = map["t"]
                    if (title != null) {
                        val body = map["b"] ?: ""
                        val channel = map["k"]
                        // The body b defaults to empty and the channel k defaults to farm.
                        ReminderReceiver.show(
                            applicationContext, noteId, title, body, channel ?: "farm",
                            "n:$noteId@${map["at"]}"
                        )
                        return
                    }
                }
            }
        } else if (type == "social") {
            val kind = map["kind"]
            if (kind != null) {
                val name = map["name"] ?: "?"
                var num = 0
                // A missing or non-numeric n leaves num at 0.
                val numText = map["n"]
                if (numText != null) {
                    val parsed = numText.toIntOrNull()
                    if (parsed != null) {
                        num = parsed
                    }
                }
                // No notification is posted in the foreground, and if Gdx.app is null the message
                // has no effect.
                if (PushSync.foreground) {
                    val app = Gdx.app
                    if (app != null) {
                        app.postRunnable { Social.pushed(kind) }
                        return
                    }
                } else {
                    val words = PushSync.words(applicationContext)
                    val title: String
                    // For note, the sender name is the title and num selects the say phrase. Other
                    // kinds format jr.kind with name and num, so "%s sent %d gifts" with name fox
                    // and n 3 gives "fox sent 3 gifts". A failing format gives just the name.
                    if (kind == "note") {
                        title = name
                    } else {
                        title = runCatching {
                            String.format(textOrEnglish(words, "jr.$kind"), name, num)
                        }.getOrDefault(name)
                    }
                    val body = textOrEnglish(
                        words,
                        if (kind == "note") "say.${Asks.phraseOf(num)}" else "push.$kind.b"
                    )
                    // Without an explicit key, the key is built from kind, name and at.
                    var key = map["key"]
                    if (key == null) {
                        val at = map["at"]
                        key = "s:$kind:$name:$at"
                    }
                    ReminderReceiver.show(
                        applicationContext,
                        (key.hashCode() and 0x3f) + 200,
                        title,
                        body,
                        "friends",
                        key
                    )
                }
            }
        }
    }

    /**
     * Each new token is handed to PushSync together with the app context.
     */
    override fun onNewToken(token: String) {
        PushSync.token(applicationContext, token)
    }
}

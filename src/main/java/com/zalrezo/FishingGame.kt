/*
 * Runs a tap-driven fishing minigame inside a scene2d group. A tap casts through pets.cast().
 * act() then counts up to a random wait and opens a bite window, and a tap inside that window
 * calls land() with a score that falls from 1 to 0 across the window. tap() and act() share state
 * and time, and each state change resets time to zero, so every phase is timed from its own start.
 * Tapping too early restarts the wait, and letting the window pass ends the round as a miss.
 */
package com.zalrezo

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.delay
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy
import com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel
import com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sizeBy
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling

class FishingGame(private val panels: Panels) : Group() {

	// 釣魚小遊戲：甩竿 → 等咬鉤 → 咬鉤後在時間窗內拉桿；拉得越快，上岸判定越好。
	private val pets: Pets = panels.farm.pets

	// 狀態：閒置 / 等咬鉤 / 咬了(驚嘆號) / 結算
	enum class FishingState { IDLE, WAITING, BITE, RESULT }
	/**
	 * Only tap() and act() change this; on a tap, IDLE and RESULT behave the same, so RESULT is an
	 * idle state that still shows the last outcome.
	 */
	private var state = FishingState.IDLE

	// state 計時、等待長度、咬鉤窗(秒)
	private var time = 0f
	/**
	 * Length in seconds of the current WAITING phase; it is redrawn at each cast (1.6 to 4.2) and
	 * at each early tap (1.4 to 3.2).
	 */
	private var wait = 0f
	/**
	 * act() turns BITE into a miss once time exceeds this, and tap() scores a pull against it.
	 */
	private val window = 1.15f

	// 水面、浮漂、驚嘆號、漁獲圖示、水花環
	private val water = Table()
	private val bobber = Image(TextureRegionDrawable(panels.a.region("ui_float")), Scaling.fit)
	private val bang = panels.ui.icon("ui_excl", 70f)
	private val catchIcon = Image()
	private val ring = Image(TextureRegionDrawable(panels.a.region("ui_fx_ring")), Scaling.fit)

	// 訊息列、指令鈕文字
	private val msg = panels.ui.label("", panels.a.fontBig).apply { setAlignment(Align.center) }
	private val buttonText = panels.ui.label(I18n.get("fish.cast"), panels.a.fontBig)
	private val button: Table

	// 浮漂落點中心座標(浮漂、水花、漁獲圖示共用)
	private val centerX = 410f
	/**
	 * The bobber is placed at centerX - 28 (half its 56 width) and the catch icon at centerX - 55
	 * (half its 110), so both are centred on this point.
	 */
	private val centerY = 150f

	// 版面：水面 + 水花環 + 浮漂 + 驚嘆號 + 漁獲圖示 + 訊息 + 指令鈕
	init {
		setSize(820f, 300f)
		water.background = panels.ui.np("well").tint(Color.valueOf("8fd3f4"))
		water.setBounds(0f, 70f, 820f, 230f)
		addActor(water)
		ring.setSize(150f, 60f)
		ring.color.a = 0f
		addActor(ring)
		bobber.setSize(56f, 70f)
		bobber.isVisible = false
		addActor(bobber)
		bang.isVisible = false
		addActor(bang)
		catchIcon.setSize(110f, 110f)
		catchIcon.isVisible = false
		addActor(catchIcon)
		msg.setBounds(0f, 250f, 820f, 40f)
		addActor(msg)
		button = Table()
		button.background = panels.ui.np("btn_green")
		button.add(panels.ui.icon("ui_rod", 40f)).size(40f)
		button.add(buttonText).padLeft(8f).padBottom(6f)
		button.pack()
		button.setBounds(250f, 0f, 320f, 68f)
		addActor(button)
		// The whole group takes touches, and any touch down calls tap(); returning true claims the
		// event.
		touchable = Touchable.enabled
		addListener(object : InputListener() {
			override fun touchDown(event: InputEvent, x: Float, y: Float, point: Int, btn: Int): Boolean {
				tap()
				return true
			}
		})
	}

	// 顯示一行訊息(預設白色)
	private fun say(text: String, color: Color = Color.WHITE) {
		msg.setText(I18n.shape(text))
		msg.color = color
	}

	// 水花環：以浮漂點為中心放大並淡出
	private fun splash(scale: Float) {
		// Clearing first makes a new splash restart from full size and alpha instead of mixing
		// with a fade still running.
		ring.clearActions()
		ring.setSize(150f * scale, 60f * scale)
		// Centres the ring on the float point, 6 higher; scale 1 gives a 150x60 ring placed at
		// (335, 126).
		ring.setPosition(centerX - ring.width / 2, centerY - ring.height / 2 + 6f)
		ring.color.a = 0.9f
		// moveBy shifts by half of what sizeBy grows, on both axes, so the ring stays centred
		// while it widens and fades over 0.6 s.
		ring.addAction(
			parallel(
				fadeOut(0.6f),
				sizeBy(80f * scale, 30f * scale, 0.6f),
				moveBy(-40f * scale, -15f * scale, 0.6f),
			),
		)
	}

	// state 指令鈕：閒置/結算=甩竿；等待=太早拉(重新等)；咬鉤=拉桿
	private fun tap() = when (state) {
		FishingState.IDLE, FishingState.RESULT -> {
			// On a Result.Fail the HUD shows it and state stays as it was, so the player can tap
			// again.
			val result = pets.cast()
			if (result is Result.Fail) {
				panels.hud.fail(result)
			} else {
				state = FishingState.WAITING
				time = 0f
				wait = MathUtils.random(1.6f, 4.2f)
				catchIcon.isVisible = false
				bobber.isVisible = true
				say(I18n.get("fish.wait"), Color.valueOf("5a2a0e"))
				buttonText.setText(I18n.shape(I18n.get("fish.pull")))
				// Starts 120 above the landing point and drops with a bounce in 0.45 s; act()
				// leaves the bobber alone until this action ends.
				bobber.setPosition(centerX - 28f, centerY + 120f)
				Sfx.fishCast()
				bobber.addAction(
					sequence(
						moveTo(centerX - 28f, centerY, 0.45f, Interpolation.bounceOut),
						Actions.run { Sfx.fishPlop() },
					),
				)
			}
		}

		FishingState.WAITING -> {
			// An early tap does not end the round; it restarts the timer with a shorter random
			// wait and warns the player.
			time = 0f
			wait = MathUtils.random(1.4f, 3.2f)
			say(I18n.get("fish.soon"), Color.valueOf("d98a1a"))
			splash(0.6f)
			Sfx.fishPlop()
		}

		// The score falls linearly with reaction time: a tap at 0.23 s gives 1 - 0.23/1.15 = 0.8.
		FishingState.BITE -> land((1f - time / window).coerceIn(0f, 1f))
	}

	// 上岸：依拉桿快慢(0..1)判定漁獲；沒有漁獲時顯示失敗訊息
	private fun land(pullScore: Float) {
		// Maps the 0..1 pull score to 0.5..1 before calling pets.land(), so 0.8 becomes 0.9; a
		// null fish means nothing was landed.
		val fish = pets.land(pullScore * 0.5f + 0.5f)
		state = FishingState.RESULT
		time = 0f
		bang.isVisible = false
		bobber.isVisible = false
		buttonText.setText(I18n.shape(I18n.get("fish.cast")))
		splash(1f)
		Sfx.fishReel()
		if (fish != null) {
			say(I18n.f("fish.caught", I18n.item(fish)), Color.valueOf("3f9e3a"))
			catchIcon.drawable = TextureRegionDrawable(panels.a.icon(fish))
			catchIcon.setScaling(Scaling.fit)
			catchIcon.setPosition(centerX - 55f, centerY - 20f)
			catchIcon.isVisible = true
			catchIcon.color.a = 1f
			catchIcon.addAction(sequence(moveBy(0f, 70f, 0.35f, Interpolation.pow2Out)))
			// Rewards one fish, with 0 as the second argument and the item's xp / 4 + 3 as the
			// third; xp 12 gives 6.
			panels.hud.rewardFromCenter(mapOf(fish to 1), 0, Content.item(fish).xp / 4 + 3)
			catchIcon.addAction(delay(0.3f, Actions.run { Sfx.fishCatch() }))
		} else {
			say(I18n.get("fail.barn"), Color.valueOf("d8352a"))
		}
	}

	// state 推進：等待到期→咬鉤(驚嘆號+水花)→窗口逾時=漏魚；鈕色跟階段亮
	override fun act(delta: Float) {
		super.act(delta)
		// time grows in every state, but only the WAITING and BITE branches read it.
		time += delta
		when (state) {
			FishingState.WAITING -> {
				// In the last 0.9 s before the bite, a fast 4-pixel shake is added on top of the
				// slow 3-pixel bob.
				val sag = if (wait - time < 0.9f) MathUtils.sin(time * 30f) * 4f else 0f // 要咬了浮漂微抖
				// Skipped while the cast drop is running, so the sway does not fight the bounce.
				if (!bobber.hasActions()) bobber.setPosition(centerX - 28f, centerY + MathUtils.sin(time * 3f) * 3f + sag)
				if (time >= wait) {
					state = FishingState.BITE
					time = 0f
					bang.setPosition(centerX + 10f, centerY + 50f)
					bang.isVisible = true
					bang.setOrigin(Align.center)
					bang.setScale(0.3f)
					bang.addAction(scaleTo(1f, 1f, 0.18f, Interpolation.swingOut))
					say(I18n.get("fish.bite"), Color.valueOf("e8412e"))
					splash(0.8f)
					Sfx.fishBite()
				}
			}

			FishingState.BITE -> {
				bobber.setPosition(centerX - 28f, centerY - 26f + MathUtils.sin(time * 40f) * 5f) // 咬鉤狂抖
				// Because the test is strictly greater, a tap at exactly window still lands with a
				// score of 0.
				if (time > window) {
					state = FishingState.RESULT
					time = 0f
					bang.isVisible = false
					bobber.isVisible = false
					say(I18n.get("fish.miss"), Color.valueOf("d8352a"))
					buttonText.setText(I18n.shape(I18n.get("fish.cast")))
				}
			}

			else -> {}
		}
		// Set every frame, so the button is orange only while a bite is open.
		button.background = panels.ui.np(if (state == FishingState.BITE) "btn_orange" else "btn_green")
	}
}

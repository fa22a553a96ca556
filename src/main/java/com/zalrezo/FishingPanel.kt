package com.zalrezo

import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.utils.Align

// 開啟釣魚面板；未開放時只提示所需等級
fun Panels.openFishing() {
	val pets = farm.pets
	if (!pets.fishingOpen()) {
		// Only the toast names level FISH_LEVEL; fishingOpen() decides access.
		hud.toast(I18n.f("fail.level", Pets.FISH_LEVEL))
		return
	}
	show("fishing", { "fishing" }, 0.4f) {
		// 面板：標題列(竿圖示 + 次數)、說明、小遊戲
		val (root, content) = win(I18n.get("fishing"), 900f, 560f)
		content.top()
		val head = Table()
		addIconCell("ui_rod", 44f, head).size(56f, 40f)
		// 次數未滿 MAX_CASTS 時附上依 castAt 算出的時間
		head.add(ui.live(a.fontBody, DARK) {
			// At MAX_CASTS or more casts no countdown is shown.
			if (pets.casts >= Pets.MAX_CASTS) {
				I18n.f("fish.casts", pets.casts, Pets.MAX_CASTS)
			} else {
				I18n.f("fish.casts_next", pets.casts, Pets.MAX_CASTS, formatTimeLeft(pets.castAt, I18n))
			}
		}).padLeft(6f)
		content.add(head).row()
		content.add(ui.text(I18n.get("fish.info"), a.fontBodySmall, DARK, 800f).apply { setAlignment(Align.center) }).width(800f).row()
		val game = FishingGame(this)
		// Matches the 820 x 300 size set in FishingGame.
		content.add(game).size(820f, 300f).padTop(8f)
		root
	}
}

package com.zalrezo

/** The panels that [Hud.panelToggle] opens on a target: the market, the barn's tools, a maker's materials. */
enum class PanelId { MARKET, TOOLS, MATERIALS }

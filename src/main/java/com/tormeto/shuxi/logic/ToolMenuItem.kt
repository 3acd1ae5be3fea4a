package com.tormeto.shuxi.logic

/** 工具菜单项：云端工具或本地功能「图片加水印」。 */
data class ToolMenuItem(val id: String, val label: String, val hint: String, val cloud: Boolean, val paid: Boolean)

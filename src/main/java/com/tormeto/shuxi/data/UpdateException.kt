package com.tormeto.shuxi.data

// 更新相关错误：消息是面向用户的提示文案（暂时无法检查更新 / 更新没有下载完）。
class UpdateException(message: String) : Exception(message)

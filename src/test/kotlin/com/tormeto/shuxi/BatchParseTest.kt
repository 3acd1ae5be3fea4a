package com.tormeto.shuxi

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Batch parse: several links in one paste, each row's status, open a row, parse all of a collection row. */
@RunWith(ShuxiRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class BatchParseTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitText(text: String, ms: Long = 20_000) = rule.waitUntil(ms) {
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun threeLinksInOnePaste() {
        Phone.signedIn()
        ActivityScenario.launch<MainActivity>(Phone.launchIntent()).use {
            waitText("开始提取")
            rule.onNode(hasSetTextAction()).performTextInput(
                "1 https://v.douyin.com/video/b1/\n2 https://www.kuaishou.com/photo/k2，\n3 https://www.bilibili.com/collection/c9",
            )
            rule.onNodeWithText("开始提取").performClick()
            waitText("批量提取结束：成功 2 条")
            waitText("这是合集，可以提取全部")
            waitText("抖音 视频 b1")
            rule.onAllNodesWithText("查看")[0].performClick()
            waitText("保存视频")
            waitText("提取全部")
            rule.onNodeWithText("提取全部").performClick()
            waitText("已提取 4 个文件")
        }
    }
}

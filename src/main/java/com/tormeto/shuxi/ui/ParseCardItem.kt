/*
 * Lets the parse card be a lazy list item: invoke wraps ParseCardContent in a PageCard and hands
 * it the card's column scope, rebuilding the content object on each composition.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager

import com.tormeto.shuxi.model.SessionSnapshot

internal class ParseCardItem(
    private val session: SessionSnapshot,
    private val model: ParseViewModel,
    private val ui: State<ParseUi>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            PageCard { ParseCardContent(session, model, ui, clipboard)(this) }
        }
    }
}

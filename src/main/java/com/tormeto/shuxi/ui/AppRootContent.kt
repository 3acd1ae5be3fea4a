package com.tormeto.shuxi.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class AppRootContent(
    private val gateState: State<Gate>,
    private val session: SessionViewModel,
    private val updates: UpdateViewModel,
    private val menuOpenState: MutableState<Boolean>,
    private val tabState: MutableState<Tab>,
    private val markModel: MarkViewModel,
    private val toolsModel: ToolsViewModel,
    private val convertModel: ConvertViewModel,
    private val seedState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Binding the gate to a val lets the Ready branch read gate.session; tab screens that need
        // a client are composed only there.
        when (val gate = gateState.value) {
            Gate.Loading -> Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                content = loadingContent,
            )
            // The signed-out screen uses plain white instead of the theme background.
            Gate.SignedOut -> Scaffold(containerColor = Color.White, content = AppRootSignedOutContent(session, updates))
            is Gate.Ready -> {
                Scaffold(
                    topBar = {
                        AppRootTopBar(menuOpenState = menuOpenState)
                    },
                    bottomBar = {
                        AppRootBottomBar(tabState = tabState, menuOpenState = menuOpenState)
                    },
                    containerColor = MaterialTheme.colorScheme.background,
                ) { padding ->
                    Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                        // While the menu is open it replaces the tab content completely, but the
                        // top and bottom bars stay in place.
                        if (menuOpenState.value) {
                            // Picking a menu entry closes the menu and switches tabs; tool entries also reset the tool screens.
                            MenuScreen { id ->
                                menuOpenState.value = false
                                // An id not listed here still closes the menu but leaves the
                                // current tab unchanged.
                                when (id) {
                                    "parse" -> tabState.value = Tab.Parse
                                    "tools" -> {
                                        // "tools" and "docs" both land on Tab.Tools; they differ
                                        // only in which view convertModel shows.
                                        markModel.close()
                                        toolsModel.back()
                                        convertModel.showCloud()
                                        tabState.value = Tab.Tools
                                    }
                                    "docs" -> {
                                        markModel.close()
                                        toolsModel.back()
                                        convertModel.showDocs()
                                        tabState.value = Tab.Tools
                                    }
                                    "history" -> tabState.value = Tab.History
                                    "platforms" -> tabState.value = Tab.Platforms
                                    "account" -> tabState.value = Tab.Account
                                }
                            }
                        } else {
                            when (tabState.value) {
                                // A seed left unconsumed stays in seedState and is offered again
                                // the next time the Parse tab is composed.
                                Tab.Parse -> ParseScreen(
                                    client = gate.session,
                                    seedQueue = seedState.value,
                                    onSeedConsumed = { seedState.value = null },
                                )
                                Tab.Tools -> ToolsScreen(
                                    client = gate.session,
                                    openAccount = { tabState.value = Tab.Account },
                                    model = toolsModel,
                                    convertModel = convertModel,
                                    markModel = markModel,
                                )
                                // Opening a history entry stores its URL as the seed before
                                // switching to Parse, so ParseScreen shows it on first
                                // composition; ParseScreen clears it through onSeedConsumed, so
                                // each URL is handed over once.
                                Tab.History -> HistoryScreen(
                                    convertModel = convertModel,
                                    openInParse = { url ->
                                        seedState.value = url
                                        tabState.value = Tab.Parse
                                    },
                                )
                                Tab.Platforms -> PlatformsScreen(client = gate.session)
                                Tab.Account -> AccountScreen(
                                    session = session,
                                    client = gate.session,
                                    updates = updates,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds the app's root screen from a gate value: a spinner while loading, the sign-in screen when
 * signed out, and a scaffold with a top bar, a dock and tab content once a session is ready.
 * AppRootContent holds no state of its own. It reads and writes the shared menu, tab and seed
 * MutableStates it is given, so the top bar, dock, menu and tab screens all act on the same
 * values. Both menu picks and dock picks close the menu. TabScreens sends the current tab to its
 * screen and passes the seed URL to the parse screen until that screen reports the seed consumed.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormeto.shuxi.model.SessionSnapshot

/**
 * Keeps handles to shared state and view models. Calling an instance as a composable renders
 * whichever gate branch is current.
 */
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
        // Binding the value to gate lets the Ready branch read gate.session through a smart cast.
        when (val gate = gateState.value) {
            Gate.Loading -> Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                content = loadingContent,
            )
            // The signed-out branch uses a fixed white container, while the other two branches use
            // the theme background.
            Gate.SignedOut -> Scaffold(containerColor = Color.White, content = AppRootSignedOutContent(session, updates))
            is Gate.Ready -> {
                Scaffold(
                    topBar = {
                        AppRootTopBar { menuOpenState.value = !menuOpenState.value }
                    },
                    bottomBar = {
                        AppRootBottomBar(tabState = tabState, menuOpenState = menuOpenState)
                    },
                    containerColor = MaterialTheme.colorScheme.background,
                ) { padding ->
                    Box(Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                        // While open, the menu takes the place of the tab content instead of
                        // drawing over it.
                        if (menuOpenState.value) {
                            // Picking a menu entry closes the menu and switches tabs; tool entries also reset the tool screens.
                            MenuScreen { id ->
                                menuOpenState.value = false
                                // An id that matches no branch still closes the menu but leaves
                                // the tab unchanged.
                                when (id) {
                                    "parse" -> tabState.value = Tab.Parse
                                    "tools" -> {
                                        markModel.close()
                                        toolsModel.back()
                                        convertModel.showCloud()
                                        tabState.value = Tab.Tools
                                    }
                                    "docs" -> {
                                        markModel.close()
                                        toolsModel.back()
                                        // This is the same reset as the "tools" entry, except the
                                        // convert model shows docs instead of cloud.
                                        convertModel.showDocs()
                                        tabState.value = Tab.Tools
                                    }
                                    "history" -> tabState.value = Tab.History
                                    "platforms" -> tabState.value = Tab.Platforms
                                    "account" -> tabState.value = Tab.Account
                                }
                            }
                        } else {
                            // The arguments are positional, so the three trailing lambdas map in
                            // order to onSeedConsumed, onTab and onReuse.
                            TabScreens(
                                tabState.value,
                                gate.session,
                                session,
                                updates,
                                toolsModel,
                                convertModel,
                                markModel,
                                seedState.value,
                                { seedState.value = null },
                                { tabState.value = it },
                                { url ->
                                    seedState.value = url
                                    // The URL is stored as the seed before the switch, so
                                    // ParseScreen receives it as soon as the Parse tab renders.
                                    tabState.value = Tab.Parse
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The per-tab router, shared by [AppRootContent] and AppRoot's Workbench. */
@Composable
internal fun TabScreens(
    tab: Tab,
    snapshot: SessionSnapshot,
    session: SessionViewModel,
    updates: UpdateViewModel,
    toolsModel: ToolsViewModel,
    convertModel: ConvertViewModel,
    markModel: MarkViewModel,
    seed: String?,
    onSeedConsumed: () -> Unit,
    onTab: (Tab) -> Unit,
    onReuse: (String) -> Unit,
) {
    // The when covers each Tab case, so adding a Tab value requires a branch here.
    when (tab) {
        Tab.Parse -> ParseScreen(
            session = snapshot,
            seed = seed,
            onSeedConsumed = onSeedConsumed,
        )
        // A buy action in the tools screen goes to the Account tab through the caller's tab
        // setter.
        Tab.Tools -> ToolsScreen(
            session = snapshot,
            onBuy = { onTab(Tab.Account) },
            model = toolsModel,
            convertModel = convertModel,
            markModel = markModel,
        )
        Tab.History -> HistoryScreen(
            convertModel = convertModel,
            onReuse = onReuse,
        )
        // Only the session snapshot is passed to the platforms screen, with no view model.
        Tab.Platforms -> PlatformsScreen(session = snapshot)
        Tab.Account -> AccountScreen(
            session = session,
            snapshot = snapshot,
            updates = updates,
        )
    }
}

/** Spinner shown while the stored session is checked. */
private val loadingContent: @Composable (PaddingValues) -> Unit = { padding ->
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        // The indicator is a fixed 28 dp with a 2 dp stroke, centred within the scaffold padding.
        CircularProgressIndicator(color = Desk.primary, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
    }
}

/**
 * This is a plain function, not a composable. It returns a new content lambda that captures
 * session and updates each time invoke recomposes the signed-out branch.
 */
private fun AppRootSignedOutContent(session: SessionViewModel, updates: UpdateViewModel): @Composable (PaddingValues) -> Unit =
    { padding -> Box(Modifier.padding(padding)) { AuthScreen(session, updates) } }

/** 顶栏：应用名 + 菜单开关。 */
@Composable
internal fun AppRootTopBar(onMenu: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).padding(start = 16.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title's weight of 1f fills the leftover width and pushes the menu button to the end
        // of the row.
        Text("速析去水印", Modifier.weight(1f), color = Desk.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        DeskGhost("菜单", onClick = onMenu)
    }
}

/** Picking a dock tab also closes the menu. */
@Composable
private fun AppRootBottomBar(tabState: MutableState<Tab>, menuOpenState: MutableState<Boolean>) =
    DockBar(tabState.value) { tabState.value = it; menuOpenState.value = false }

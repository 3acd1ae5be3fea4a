/*
 * Drives the sign-in and sign-up screen. All form fields, messages and flags live in remembered
 * Compose state, and the network work runs in suspend helpers launched on the screen's coroutine
 * scope. Those helpers get the MutableState objects, to write results back and to read values
 * when they run. A first-composition effect loads the register options and a captcha. After that,
 * every captcha refresh goes through reloadCaptcha, which changes openCaptcha only while the login
 * tab is showing. When registration is whitelisted, signing up takes two steps: an email check,
 * then the full form.
 */
package com.tormeto.shuxi.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The tab and register step are plain strings. The branches below compare tab only to "login" and
 * "register", and registerStep only to "check".
 */
@Composable
fun AuthScreen(session: SessionViewModel, updates: UpdateViewModel) {
    val tabState = remember { mutableStateOf("login") }
    var tab by tabState
    // Any value other than "check" shows the full register form. This screen only ever sets
    // "check" itself; other values arrive through the state handed to checkRegisterEmail and
    // prepareRegisterStep.
    val registerStepState = remember { mutableStateOf("check") }
    var registerStep by registerStepState
    // Starts true until registerOptions answers. False skips the email-check step, makes the email
    // field editable and shortens the subtitle.
    val whitelistedState = remember { mutableStateOf(true) }
    var whitelisted by whitelistedState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val nicknameState = remember { mutableStateOf("") }
    var nickname by nicknameState
    val captchaInputState = remember { mutableStateOf("") }
    var captchaInput by captchaInputState
    val emailCodeState = remember { mutableStateOf("") }
    var emailCode by emailCodeState
    val captchaIdState = remember { mutableStateOf("") }
    var captchaId by captchaIdState
    val captchaSrcState = remember { mutableStateOf("") }
    var captchaSrc by captchaSrcState
    // Defaults to true, so the login captcha field shows before the first captcha response says
    // whether it is needed.
    val openCaptchaState = remember { mutableStateOf(true) }
    var openCaptcha by openCaptchaState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val okMessageState = remember { mutableStateOf("") }
    var okMessage by okMessageState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val sendingCodeState = remember { mutableStateOf(false) }
    var sendingCode by sendingCodeState
    // Seconds left before another email code can be requested. It drives both the resend button's
    // label and whether that button is enabled.
    val countdownState = remember { mutableIntStateOf(0) }
    var countdown by countdownState
    val scope = rememberCoroutineScope()
    val updateState by updates.ui.collectAsState()

    // Keyed on Unit, so it runs once each time the screen enters composition. A captcha failure
    // shows its message, or the fallback text when the message is null.
    LaunchedEffect(Unit) {
        whitelisted = session.registerOptions()
        runCatching {
            // The tab is passed as a getter so reloadCaptcha reads the tab that is current when
            // the response arrives, not the tab at launch time.
            reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
        }.onFailure { error = it.message ?: "验证码加载失败" }
    }
    // Keyed on countdown, so each decrement restarts the effect and gives one tick per second
    // until it reaches zero. For example, setting 60 gives 60 restarts, about a minute. Writing a
    // new value mid-delay cancels the pending delay and starts counting from the new value.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // An offer can be null. The update card shows only when it is non-null and available is
    // exactly true.
    val offer = updateState.offer
    val subtitle = if (whitelisted) {
        "登录后可以提取无水印视频、图集和音频。注册前需要先验证邮箱是否已开通。"
    } else {
        "登录后可以提取无水印视频、图集和音频。"
    }

    // The vertical scroll plus imePadding keep the lower fields and buttons reachable while the
    // soft keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "速析去水印",
                color = Desk.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(subtitle, color = Desk.muted, fontSize = 14.sp)
        }

        if (offer?.available == true) {
            UpdateCard(updates, updateState)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Switching to login clears both messages and the typed captcha, then fetches a fresh
            // image. A failed fetch is swallowed, and because the setters are never reached, the
            // previous id and image stay on screen.
            AuthTab("登录", tab == "login", Modifier.weight(1f)) {
                // This guard stops a tap on the already-selected tab from clearing input or
                // refetching.
                if (tab != "login") {
                    tab = "login"
                    error = ""
                    okMessage = ""
                    captchaInput = ""
                    scope.launch {
                        runCatching {
                            reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
                        }
                    }
                }
            }
            // Unlike the login tab, this one does not set tab itself. The change and any resets
            // happen inside prepareRegisterStep through the states, which also reloads whitelisted at tap
            // time.
            AuthTab("注册", tab == "register", Modifier.weight(1f)) {
                if (tab != "register") {
                    scope.launch {
                        PrepareRegisterStep.prepareRegisterStep(
                            session,
                            tabState,
                            errorState,
                            okMessageState,
                            captchaInputState,
                            whitelistedState,
                            registerStepState,
                            captchaIdState,
                            captchaSrcState,
                            openCaptchaState
                        )
                    }
                }
            }
        }

        // The error and success lines are independent, so both can be visible at once if both
        // strings are non-blank.
        if (error.isNotBlank()) {
            Text(error, color = Desk.danger, fontSize = 14.sp)
        }
        if (okMessage.isNotBlank()) {
            Text(okMessage, color = Desk.ok, fontSize = 14.sp)
        }

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // There are three branches: the login form; the email-check step (whitelisted and step
            // "check"); and the full register form, used when not whitelisted or once the step has
            // moved past "check".
            if (tab == "login") {
                DeskField(
                    "邮箱",
                    email,
                    { email = it },
                    placeholder = "name@example.com",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                DeskField("密码", password, { password = it }, visualTransformation = PasswordVisualTransformation())
                // The field hides when the server reports no captcha is needed. Only a reload made
                // while on the login tab can change that.
                if (openCaptcha) {
                    CaptchaField(
                        value = captchaInput,
                        onValueChange = { captchaInput = it },
                        imageSrc = captchaSrc,
                        onRefresh = {
                            scope.launch {
                                runCatching {
                                    reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
                                }
                            }
                        }
                    )
                }
                DeskButton(
                    if (loading) "正在登录…" else "登录",
                    {
                        // The blank-captcha check applies only while the captcha is shown. An
                        // empty email or password passes straight through to loginSubmit.
                        if (openCaptcha && captchaInput.isBlank()) {
                            error = "请填写图形验证码"
                        } else {
                            scope.launch {
                                // loginSubmit gets the states of the credentials and captcha, so it
                                // can clear or reset them, plus the same captcha-reload states
                                // used elsewhere.
                                loginSubmit(
                                    session,
                                    loadingState,
                                    errorState,
                                    emailState,
                                    passwordState,
                                    captchaInputState,
                                    captchaIdState,
                                    captchaSrcState,
                                    tabState,
                                    openCaptchaState
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading
                )
            } else if (whitelisted && registerStep == "check") {
                // The check step always shows the captcha, whatever openCaptcha says.
                Text(
                    "仅已开通的邮箱可以注册。验证通过后再填写密码。",
                    color = Desk.muted,
                    fontSize = 14.sp
                )
                DeskField(
                    "邮箱",
                    email,
                    { email = it },
                    placeholder = "name@example.com",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                CaptchaField(
                    value = captchaInput,
                    onValueChange = { captchaInput = it },
                    imageSrc = captchaSrc,
                    onRefresh = {
                        scope.launch {
                            runCatching {
                                reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
                            }
                        }
                    }
                )
                DeskButton(
                    if (loading) "正在验证…" else "验证是否可注册",
                    {
                        // The email test only looks for an "@", so "a@" passes while "abc" is
                        // rejected.
                        if (!email.contains("@")) {
                            error = "请先填写邮箱"
                        } else if (captchaInput.isBlank()) {
                            error = "请先填写图形验证码"
                        } else {
                            scope.launch {
                                // Email and captcha text are passed as states, so the helper
                                // reads their values at the moment it runs.
                                checkRegisterEmail(
                                    session,
                                    loadingState,
                                    errorState,
                                    emailState,
                                    captchaInputState,
                                    captchaIdState,
                                    okMessageState,
                                    registerStepState,
                                    emailCodeState,
                                    captchaSrcState,
                                    tabState,
                                    openCaptchaState
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading
                )
            } else {
                // After a whitelisted check, the email is locked. The change handler is guarded
                // too, so edits are dropped even if the field did not honour readOnly.
                DeskField(
                    "邮箱",
                    email,
                    { if (!whitelisted) email = it },
                    placeholder = "name@example.com",
                    readOnly = whitelisted,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                if (whitelisted) {
                    // Returning to the check step clears messages and captcha input, then loads a
                    // new image. A failed load keeps the old one.
                    DeskGhost(
                        "更换邮箱",
                        onClick = {
                            registerStep = "check"
                            error = ""
                            okMessage = ""
                            captchaInput = ""
                            scope.launch {
                                runCatching {
                                    reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
                                }
                            }
                        }
                    )
                }
                DeskField("昵称", nickname, { nickname = it }, placeholder = "选填，默认使用邮箱")
                // The 6-to-72 range appears only as placeholder text; nothing on this screen
                // checks the length.
                DeskField("密码", password, { password = it }, placeholder = "6 到 72 位", visualTransformation = PasswordVisualTransformation())
                CaptchaField(
                    value = captchaInput,
                    onValueChange = { captchaInput = it },
                    imageSrc = captchaSrc,
                    onRefresh = {
                        scope.launch {
                            runCatching {
                                reloadCaptcha(session, { captchaId = it }, { captchaSrc = it }, { tab }, { openCaptcha = it })
                            }
                        }
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DeskField(
                        "邮箱验证码",
                        emailCode,
                        { emailCode = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "邮箱中的验证码",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // The label switches to the remaining seconds, for example "42s". The button
                    // is enabled only while no code request is running and the countdown is zero.
                    // sendEmailCode holds sendingCode true for the length of its request.
                    DeskGhost(
                        if (countdown > 0) "${countdown}s" else "获取验证码",
                        onClick = {
                            if (!email.contains("@")) {
                                error = "请先填写邮箱"
                            } else if (captchaInput.isBlank()) {
                                error = "请先填写图形验证码"
                            } else {
                                scope.launch {
                                    sendEmailCode(
                                        session,
                                        sendingCodeState,
                                        errorState,
                                        emailState,
                                        captchaInputState,
                                        captchaIdState,
                                        okMessageState,
                                        countdownState,
                                        captchaSrcState,
                                        tabState,
                                        openCaptchaState
                                    )
                                }
                            }
                        },
                        enabled = !sendingCode && countdown == 0
                    )
                }
                // Unlike the other buttons, this one runs no local checks before launching. Every
                // field reaches registerSubmit as a state, read when it runs.
                DeskButton(
                    if (loading) "正在注册…" else "注册并领取 100 次",
                    {
                        scope.launch {
                            registerSubmit(
                                session,
                                loadingState,
                                errorState,
                                emailState,
                                passwordState,
                                emailCodeState,
                                nicknameState,
                                tabState,
                                okMessageState,
                                captchaInputState,
                                captchaIdState,
                                captchaSrcState,
                                openCaptchaState
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading
                )
            }
        }
    }
}

@Composable
private fun AuthTab(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Maps selected onto the ghost button's active styling and passes the click straight through.
    DeskGhost(label, onClick = onClick, modifier = modifier, primary = selected)
}

/**
 * Shows the numeric captcha input beside a tappable image. The caller owns both the text and the
 * image source.
 */
@Composable
private fun CaptchaField(
    value: String,
    onValueChange: (String) -> Unit,
    imageSrc: String,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DeskField(
            "图形验证码",
            value,
            onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = "右侧数字",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        // Keyed on imageSrc, so decoding happens only when a new captcha arrives, not on every
        // recomposition.
        val bitmap = remember(imageSrc) { decodeCaptcha(imageSrc) }
        // The whole image box is the refresh target, so tapping the picture calls onRefresh.
        Surface(
            modifier = Modifier
                .padding(top = 22.dp)
                .width(112.dp)
                .height(40.dp)
                .clickable(onClick = onRefresh),
            shape = RoundedCornerShape(8.dp),
            color = Color.White,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "点击刷新验证码",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                // Shown whenever decoding returns null, so the box still offers a way to refresh.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("刷新")
                }
            }
        }
    }
}

/**
 * A thin alias that keeps the captcha field's decoding behind a single call.
 */
private fun decodeCaptcha(src: String): ImageBitmap? = decodeDataImage(src)

/** 拉取新的图形验证码；只有在登录页时才更新是否需要填写验证码。 */
private suspend fun reloadCaptcha(
    session: SessionViewModel,
    setCaptchaId: (String) -> Unit,
    setCaptchaSrc: (String) -> Unit,
    currentTab: () -> String,
    setOpenCaptcha: (Boolean) -> Unit
) {
    // Any failure from captcha() propagates before a setter runs, which is why every caller wraps
    // this call in runCatching.
    val captcha = session.captcha()
    setCaptchaId(captcha.captchaId)
    setCaptchaSrc(captcha.picPath)
    // On the register tab, openCaptcha keeps its last login value. The register branches show
    // their captcha fields without checking it.
    if (currentTab() == "login") {
        setOpenCaptcha(captcha.openCaptcha)
    }
}

/** MutableState form of [reloadCaptcha], shared by the auth step helpers. */
internal suspend fun reloadCaptcha(
    session: SessionViewModel,
    captchaId: MutableState<String>,
    captchaSrc: MutableState<String>,
    tab: MutableState<String>,
    openCaptcha: MutableState<Boolean>
) = reloadCaptcha(session, { captchaId.value = it }, { captchaSrc.value = it }, { tab.value }, { openCaptcha.value = it })

/*
 * Hosts the app and connects CoinCallScreen to the platform: a contact picker fills in the number,
 * the CALL_PHONE permission gates starting a session, and the dial callback places the call with
 * ACTION_CALL. CoinCallApp keeps the typed number, contact name and face across configuration
 * changes, while the session, notice and permission draft live in plain remember. When permission
 * is missing, onCall stores a draft and the permission result starts the session from it.
 */
package com.branoza.coincall

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface comes from CoinCallApp, which hands CoinCallScreen its state and
        // callbacks.
        setContent {
            CoinCallApp()
        }
    }
}

/**
 * CoinCall 的薄系统边界。联系人选择器、CALL_PHONE 权限和系统拨号都在这里
 * 收口。
 */
@Composable
fun CoinCallApp() {
    val context = LocalContext.current
    val session = remember { CallSession() }
    // rememberSaveable keeps these three values across configuration changes; the session and
    // notice are recreated empty.
    var number by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var face by rememberSaveable { mutableStateOf(Face.HEADS) }
    var notice by remember { mutableStateOf("") }
    // Holds the normalized number and face while the permission dialog is open, and is cleared on
    // every result.
    var permissionDraft by remember { mutableStateOf<Pair<String, Face>?>(null) }

    val permission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val draft = permissionDraft
        permissionDraft = null
        if (granted && draft != null) {
            notice = ""
            session.start(draft.first, draft.second)
        } else if (!granted) {
            notice = "需要允许拨打电话，才能在倒计时结束后拨号。可到系统设置中开启。"
        }
    }

    val contacts = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            // Query and cursor errors turn into a notice and leave the number field unchanged.
            try {
                // 不申请 READ_CONTACTS，直接读取选择器返回的 URI。
                context.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Indexes follow the projection order: 0 is the number and 1 is the
                        // display name, and a null column becomes an empty string.
                        number = cursor.getString(0).orEmpty()
                        name = cursor.getString(1).orEmpty()
                        notice = ""
                    } else {
                        notice = "没有读到号码，请手动填写。"
                    }
                } ?: run { notice = "没有读到号码，请手动填写。" }
            } catch (_: Exception) {
                notice = "无法读取所选号码，可以手动填写。"
            }
        }
    }

    CoinCallScreen(
        session = session,
        number = number,
        contactName = name,
        face = face,
        notice = notice,
        onNumberChange = {
            number = it
            name = ""
            notice = ""
        },
        onFaceChange = { face = it },
        onPickContact = {
            try {
                // Picks from phone entries, so the returned URI points to a row that has a NUMBER
                // column.
                contacts.launch(
                    Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ),
                )
            } catch (_: Exception) {
                notice = "这台设备没有可用的通讯录，请手动填写号码。"
            }
        },
        onCall = {
            val normalized = normalizeNumber(number)
            when {
                // Validation runs before the permission check, so an invalid number never opens
                // the permission dialog.
                normalized == null ->
                    notice = "请填写有效电话号码（7～15 位数字，可带国家区号）。"
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE,
                ) != PackageManager.PERMISSION_GRANTED -> {
                    // The draft keeps the normalized number, and normalizing it again in start
                    // yields the same value.
                    permissionDraft = normalized to face
                    permission.launch(Manifest.permission.CALL_PHONE)
                }
                else -> {
                    notice = ""
                    session.start(normalized, face)
                }
            }
        },
        onDial = { target ->
            val permissionGranted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE,
            ) == PackageManager.PERMISSION_GRANTED
            if (!permissionGranted) {
                // Permission is checked again at dial time because it can be withdrawn after
                // start; the session then moves to ERROR.
                session.fail("拨号权限已关闭，没有拨出电话。")
            } else try {
                // CALL 直接进入通话链。
                context.startActivity(
                    Intent(
                        Intent.ACTION_CALL,
                        Uri.fromParts("tel", target, null),
                    ),
                )
            } catch (_: SecurityException) {
                // SecurityException is caught before the general Exception, so a refused call gets
                // its own message.
                session.fail("系统没有允许拨号，请检查拨号权限。")
            } catch (_: Exception) {
                session.fail("未能打开拨号服务，请检查手机是否支持通话。")
            }
        },
    )
}

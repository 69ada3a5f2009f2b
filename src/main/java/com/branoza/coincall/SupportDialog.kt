package com.branoza.coincall

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 开发者支持对话框：确认后在浏览器中打开通用支持网页，
 * 打开失败时在对话框内显示错误提示。
 */
@Composable
fun SupportDialog(appName: String, source: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Null means the default message is shown.
    val error = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("支持" + appName) },
        text = {
            Text(
                error.value
                    ?: "将打开示例工作室的通用支持网页，可共用账号和查看支持记录。支付宝网页收款待接入。支持完全自愿，不影响软件使用。",
            )
        },
        confirmButton = {
            TextButton(
                onClick = remember(context, source, onDismiss) {
                    {
                        // startActivity throws when no app can open the link; catching it keeps
                        // the dialog open and shows the error text instead of the default message.
                        try {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://studio.example/support?source=" + source),
                                ),
                            )
                            // Dismiss only after the launch succeeded, so a failure stays visible.
                            onDismiss()
                        } catch (e: Exception) {
                            error.value = "无法打开网页，请检查手机是否安装了浏览器。"
                        }
                    }
                },
            ) { Text("支付宝支持") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

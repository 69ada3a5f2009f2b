/*
 * Holds Compose-observable state for an in-app update flow and runs each step as a coroutine in
 * the given scope. check fetches the latest release and, if it is newer than the installed version
 * code, stores it and shows the prompt. download saves that release to a file while reporting
 * progress. install validates the file, then opens either the unknown-sources settings or the
 * install screen. The single job field keeps the steps from overlapping, and dismiss cancels it.
 */
package com.branoza.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateState(
  private val context: Context,
  private val scope: CoroutineScope,
  private val updater: AppUpdater = AppUpdater(context),
) {
  // The running check, download or install; only one of them runs at a time.
  private var job: Job? = null
  private val installed = context.packageManager.getPackageInfo(context.packageName, 0)
  val versionName: String = installed.versionName ?: ""
  /**
   * Before Android P only the int version code exists, so it is widened to Long to compare against
   * a release's version code.
   */
  private val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode else installed.versionCode.toLong()
  private val prefs = context.getSharedPreferences("app-update", Context.MODE_PRIVATE)

  var visible by mutableStateOf(false)
    private set
  var checking by mutableStateOf(false)
    private set
  var downloading by mutableStateOf(false)
    private set
  var installing by mutableStateOf(false)
    private set
  var progress by mutableIntStateOf(0)
    private set
  var release by mutableStateOf<AppRelease?>(null)
    private set
  var message by mutableStateOf("")
    private set
  var error by mutableStateOf(false)
    private set
  var ready by mutableStateOf<File?>(null)
    private set

  fun check() {
    if (checking || downloading || installing) return
    // A null job passes; only an existing job that has not completed blocks a new step.
    if (job?.isCompleted == false) return
    if (!updater.configured) return
    // last-success defaults to 0 when no check has succeeded. It is written only after
    // updater.check returns, so failed checks never push it forward.
    if (!UpdatePolicy.shouldCheck(System.currentTimeMillis(), prefs.getLong("last-success", 0))) return
    job = scope.launch {
      checking = true
      // Clearing the earlier release and file keeps stale results from showing while the new check
      // runs.
      visible = false
      message = "正在检查更新…"
      error = false
      release = null
      ready = null
      try {
        val latest = updater.check(); prefs.edit().putLong("last-success", System.currentTimeMillis()).apply()
        if (latest != null && UpdatePolicy.isNewer(latest.versionCode, versionCode)) {
          release = latest; visible = true; message = ""
        } else message = if (latest == null) "暂未发布更新版本" else "已是最新版本"
      } catch (cancelled: CancellationException) {
        // Rethrowing lets cancellation from dismiss end the coroutine instead of reaching the
        // generic catch and being shown as an error.
        throw cancelled
      } catch (_: Exception) {
        error = true; message = if (updater.configured) "暂时无法检查更新，请稍后再试。" else "更新服务尚未配置"
      } finally { checking = false }
    }
  }

  fun download() {
    val target = release ?: return
    if (downloading || installing) return
    if (job?.isCompleted == false) return
    job = scope.launch {
      downloading = true; error = false; message = ""; progress = 0
      // ready is set only when download returns. Progress is written on the Main dispatcher,
      // whatever thread the callback runs on.
      try { ready = updater.download(target) { withContext(Dispatchers.Main) { progress = it } }; message = "下载完成，可以安装了" }
      catch (cancelled: CancellationException) { throw cancelled }
      catch (e: Exception) { error = true; message = if (e is IOException) "下载失败，请检查网络后重试" else e.message ?: "下载失败，请重试" }
      finally { downloading = false }
    }
  }

  fun install() {
    val file = ready ?: return
    val target = release ?: return
    if (installing) return
    if (job?.isCompleted == false) return
    job = scope.launch {
      installing = true
      try {
        // Any exception from validate lands in the catch below, so a file that fails validation
        // never reaches the installer.
        updater.validate(file, target)
        if (!context.packageManager.canRequestPackageInstalls()) {
          message = "请允许本应用安装更新，返回后再次点击“安装新版”。"
          // The file stays in ready, so tapping install again after granting permission resumes
          // the flow. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context.
          context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else context.startActivity(updater.installIntent(file))
      } catch (cancelled: CancellationException) { throw cancelled }
      catch (e: Exception) { error = true; message = e.message ?: "无法打开安装页面，请重试" }
      finally { installing = false }
    }
  }

  /**
   * Once cancelled, the running job's finally block also clears its own flag.
   */
  fun dismiss() { job?.cancel(); visible = false; checking = false; downloading = false }
}

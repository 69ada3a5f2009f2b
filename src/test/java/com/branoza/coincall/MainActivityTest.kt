/*
 * Drives MainActivity through its Compose UI under Robolectric, with the shadow application
 * granting permissions and recording started activities instead of launching them. A content
 * provider defined in the test answers the contact picker. The coin is random, so tests accept
 * either outcome or toss until a match. The call helper fills the field, picks a face and presses
 * toss; tossEnded then waits for and reports the result.
 */
package com.branoza.coincall

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = shadowOf(rule.activity.application)

    private fun call(number: String, face: Face = Face.HEADS) {
        // hasSetTextAction matches the screen's only editable node, the number field.
        rule.onNode(hasSetTextAction()).performTextReplacement(number)
        rule.onNodeWithText(face.label).performClick()
        rule.onNodeWithText("抛硬币").performClick()
    }

    /** Waits out the toss; true when it ended in the countdown, false on a mismatch. */
    private fun tossEnded(): Boolean {
        // Up to 5 s for either outcome text, against a 1.2 s spin.
        rule.waitUntil(5_000) {
            listOf("猜中了", "没猜中").any { rule.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        // waitUntil only says that one text appeared, so the match text is looked up again.
        return rule.onAllNodes(hasText("猜中了", substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * If each toss matches with probability one half, 40 straight misses has a chance of about one
     * in a trillion.
     */
    private fun tossUntilCountdown() {
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        repeat(40) {
            call("13800138000")
            if (tossEnded()) return
            // Goes back to the idle screen, where the field and the toss button exist again.
            rule.onNodeWithText("重新开始").performClick()
        }
        error("no match in 40 tosses")
    }

    @Test
    fun startsOnTheCoinCallScreen() {
        rule.onNodeWithText("抛硬币拨号").assertExists()
        rule.onNodeWithText("抛硬币").assertExists()
    }

    @Test
    fun invalidNumberShowsNoticeAndStartsNothing() {
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        call("12ab")
        rule.onNodeWithText("请填写有效电话号码（7～15 位数字，可带国家区号）。").assertExists()
        rule.onNodeWithText("硬币翻转中…").assertDoesNotExist()
        assertNull(app.nextStartedActivity)
    }

    /**
     * Answers every query with the caller's columns but adds a row only for a URI ending in "1".
     * MatrixCursor.addRow needs one value per column, so the app's projection must have exactly
     * two columns, the number first and the name second.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { if (uri.lastPathSegment == "1") addRow(arrayOf("(010) 1234-5678", "王小明")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun pick(row: String) {
        rule.onNodeWithText("从通讯录选择").performClick()
        // The picker intent is recorded rather than started; receiveResult then answers it with a
        // row URI under the authority registered by the test.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.data)
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://coincall.test/$row")))
        rule.waitForIdle()
    }

    @Test
    fun pickedContactFillsNumberAndNameAndEmptyRowShowsNotice() {
        // Registers the provider under coincall.test so the picked URIs resolve to it.
        Robolectric.setupContentProvider(Contacts::class.java, "coincall.test")
        // Row 2 has no data and gives the notice; row 1 must then clear it.
        pick("2")
        rule.onNodeWithText("没有读到号码，请手动填写。").assertExists()
        pick("1")
        rule.onNodeWithText("(010) 1234-5678").assertExists()
        rule.onNodeWithText("联系人：王小明").assertExists()
        rule.onNodeWithText("没有读到号码，请手动填写。").assertDoesNotExist()
    }

    @Test
    fun tossEndsInCountdownThatDialsOrInMismatchThatDoesNot() {
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        // Guessing TAILS means a mismatch must show a heads result.
        call("(010) 1234-5678", Face.TAILS)
        if (tossEnded()) {
            // 8 s covers the 5 s countdown with room to spare.
            rule.waitUntil(8_000) { app.peekNextStartedActivity() != null }
            val dial = app.nextStartedActivity
            assertEquals(Intent.ACTION_CALL, dial.action)
            assertEquals("tel:01012345678", dial.data.toString())
            rule.onNodeWithText("正在拨打 01012345678…").assertExists()
        } else {
            rule.onNodeWithText("没猜中，没有拨出电话。").assertExists()
            rule.onNodeWithText("结果：正面（你猜反面）").assertExists()
            assertNull(app.nextStartedActivity)
        }
    }

    /** Answers the system's permission request, as its dialog would. */
    private fun answerPermission(result: Int) {
        // Under Robolectric the permission request arrives as an activity-for-result intent
        // carrying the requested names.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertEquals(listOf(Manifest.permission.CALL_PHONE), names?.toList())
        // The grant is recorded before the result is delivered, so any check the app makes
        // afterwards sees it.
        if (result == PackageManager.PERMISSION_GRANTED) app.grantPermissions(Manifest.permission.CALL_PHONE)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, answer)
        rule.waitForIdle()
    }

    @Test
    fun callWithoutPermissionAsksForItThenDeniedShowsNoticeAndGrantedTosses() {
        call("13800138000")
        answerPermission(PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("需要允许拨打电话，才能在倒计时结束后拨号。可到系统设置中开启。").assertExists()

        rule.onNodeWithText("抛硬币").performClick()
        answerPermission(PackageManager.PERMISSION_GRANTED)
        tossEnded()
    }

    @Test
    fun cancelAndStoppingDuringCountdownDialNothing() {
        tossUntilCountdown()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("已取消，没有拨出电话").assertExists()

        rule.onNodeWithText("重新开始").performClick()
        tossUntilCountdown()
        // Moving to CREATED passes through ON_STOP, which the screen's observer turns into a
        // cancel.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("已取消，没有拨出电话").assertExists()
        // The countdown reads System.currentTimeMillis, so real time must pass as well as the
        // Compose clock before it can be shown that nothing was dialled.
        Thread.sleep(5_500)
        rule.mainClock.advanceTimeBy(6_000)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun swipeRightShowsSupportPanelWhoseDialogOpensSupportPage() {
        // The swipe lands on the screen's column, whose drag handler shows the support card.
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("支持开发者").performClick()
        rule.onNodeWithText("支付宝支持").performClick()
        val page = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://studio.example/support?source=com.branoza.coincall", page.data.toString())
        rule.onNodeWithText("支付宝支持").assertDoesNotExist()

        // From here a start that no activity resolves fails, the same as having no browser, and
        // must give the notice instead.
        app.checkActivities(true)
        rule.onNodeWithText("支持开发者").performClick()
        rule.onNodeWithText("支付宝支持").performClick()
        rule.onNodeWithText("无法打开网页，请检查手机是否安装了浏览器。").assertExists()
    }
}

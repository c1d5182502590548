package com.belrozo.ganhuo

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.ganhuo.data.Session
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubhost.AppHost
import stubserver.StubServer

/** Launches the app afresh and signs in with a seed account; returns Home. */
fun signIn(user: String, pass: String = "${user}123"): Activity {
    Session.clear()
    val login = AppHost.launch()
    AppHost.typeLogin(login, user, pass)
    AppHost.waitUntil { login.isFinishing }
    return AppHost.next(login)
}

/** Lays the list out once its rows are there and taps the row showing [label]. */
fun tapRow(rv: RecyclerView, label: String) {
    var row: View? = null
    AppHost.waitUntil {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1600)
        row = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { v -> AppHost.texts(v).any { label in it } }
        row != null
    }
    row!!.performClick()
}

/** Row [i] of the activity's list [id], laid out as on a phone screen. */
fun row(a: Activity, i: Int, id: Int = R.id.rv): View {
    val rv = a.findViewById<RecyclerView>(id)
    AppHost.waitUntil { rv.adapter!!.itemCount > i }
    val spec = { n: Int -> View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY) }
    rv.measure(spec(1080), spec(6000))
    rv.layout(0, 0, 1080, 6000)
    return rv.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Waits for Home's list request to end, then the customers of its rows. */
fun customers(home: Activity): List<String> {
    val progress = home.findViewById<View>(R.id.progress)
    AppHost.waitUntil { progress.visibility != View.VISIBLE }
    val n = home.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount
    return (0 until n).map { row(home, it).findViewById<TextView>(R.id.tvCustomer).text.toString() }
}

fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

/** Taps the positive button of the dialog on screen. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppHost.waitUntil { true }
}

/** Record [id] of the stand-in's [kind] ("orders", "products"…) as it stands now. */
fun state(kind: String, id: Int): JSONObject {
    val all = JSONObject(StubServer.state()).getJSONArray(kind)
    return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("id") == id }
}

/** Plays the camera: a white 640×480 JPEG written to the file behind the app's uri, RESULT_OK (or a
 *  cancel with no file), handed to [back] (a recreated screen, say); returns the JPEG. The camera
 *  must be the next screen started for a result. */
fun shoot(a: Activity, ok: Boolean = true, back: () -> Activity = { a }): ByteArray {
    val req = shadowOf(a).nextStartedActivityForResult!!
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
    val uri = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        .compress(Bitmap.CompressFormat.JPEG, 90, out)
    if (ok) File(a.cacheDir, uri.lastPathSegment!!).writeBytes(out.toByteArray())
    shadowOf(back()).receiveResult(req.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    return out.toByteArray()
}

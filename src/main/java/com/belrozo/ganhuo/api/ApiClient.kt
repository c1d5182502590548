/*
 * Wraps the field-operations HTTP API as suspend functions that return parsed Kotlin models. Every
 * call goes through request, which moves to the IO dispatcher and hands the method, path, body and
 * auth flag to apiClientRequest. Responses are read mostly with org.json opt* getters, so absent
 * fields become empty strings, zeros or false, while getInt and getJSONObject on required keys
 * throw. List calls read an "items" array; detail and action calls return the refreshed order by
 * passing the response's "item" object to parseDetail. login is the only call that writes Session.
 */
package com.belrozo.ganhuo.api

import com.belrozo.ganhuo.BuildConfig
import com.belrozo.ganhuo.data.Session
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
  /**
   * Shared client with a 30-second connect timeout and a 60-second read timeout; internal, so it
   * is visible across the module.
   */
  internal val client = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  /**
   * Media type for JSON request bodies, also visible module-wide.
   */
  internal val jsonType = "application/json; charset=utf-8".toMediaType()

  /**
   * Trailing slashes are trimmed from the base so that a path beginning with "/" yields exactly
   * one slash: a base of ".../api/" with "/auth/login" becomes ".../api/auth/login". The path is
   * appended unchanged, so callers must start it with "/".
   */
  fun url(path: String): String = BuildConfig.API_BASE.trimEnd('/') + path

  fun mediaUrl(path: String?): String {
    val p = path?.trim().orEmpty()
    if (p.isEmpty()) return ""
    if (p.startsWith("http://") || p.startsWith("https://") || p.startsWith("data:")) return p
    val base = BuildConfig.API_BASE.trimEnd('/').removeSuffix("/api")
    return base + if (p.startsWith("/")) p else "/$p"
  }

  /**
   * Runs the call on Dispatchers.IO, so callers may start it from the main thread. auth defaults
   * to true, and only login passes false. Arguments are forwarded in the order path, auth, body,
   * method.
   */
  private suspend fun request(
    method: String,
    path: String,
    body: JSONObject? = null,
    auth: Boolean = true,
  ): JSONObject = withContext(Dispatchers.IO) { apiClientRequest(path, auth, body, method) }

  /**
   * Sends the credentials unauthenticated. If "user" or "token" is missing, getJSONObject or
   * getString throws before any Session field is written. A missing roles array becomes an empty
   * list. displayName falls back to username, and permissions are kept as a raw JSON string, or
   * "{}" when absent.
   */
  suspend fun login(username: String, password: String): UserInfo {
    val j = request(
      "POST",
      "/auth/login",
      JSONObject().put("username", username).put("password", password),
      auth = false,
    )
    val u = j.getJSONObject("user")
    val roles = u.optJSONArray("roles")?.let { arr ->
      List(arr.length()) { i -> arr.getString(i) }
    } ?: emptyList()
    val perms = u.optJSONObject("permissions")
    val info = UserInfo(
      id = u.optInt("id"),
      username = u.optString("username"),
      displayName = u.optString("displayName", u.optString("username")),
      roles = roles,
      permissionsJson = perms?.toString() ?: "{}",
    )
    // Session is filled only after the whole response has parsed, so a failed parse leaves the
    // previous session in place.
    Session.token = j.getString("token")
    Session.userId = info.id
    Session.username = info.username
    Session.displayName = info.displayName
    Session.roles = info.roles
    Session.permissionsJson = info.permissionsJson
    return info
  }

  suspend fun pickList(): List<OrderListItem> {
    val j = request("GET", "/field/pick-list")
    val arr = j.optJSONArray("items") ?: JSONArray()
    // Each entry must carry an integer "id"; getInt throws otherwise, and the whole list call
    // fails.
    return List(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      // Missing counts read as 0. statusText joins the counts and the order number with no
      // separator: confirmedCount 3, lineCount 5 and orderNo "A1" give "3/5A1".
      val confirmed = o.optInt("confirmedCount")
      val line = o.optInt("lineCount")
      OrderListItem(
        id = o.getInt("id"),
        orderNo = o.optString("orderNo"),
        customerCode = o.optString("customerCode"),
        customerName = o.optString("customerName"),
        routeName = o.optString("routeName", ""),
        routeSeq = o.optInt("routeSeq"),
        statusText = "${confirmed}/${line}${o.optString("orderNo")}",
      )
    }
  }

  suspend fun deliveryList(status: String = "todo"): List<OrderListItem> {
    val st = status.trim().ifEmpty { "todo" }
    val j = request("GET", "/field/delivery-list?status=${URLEncoder.encode(st, "UTF-8")}")
    val arr = j.optJSONArray("items") ?: JSONArray()
    return List(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      val shipLines = o.optInt("shipLineCount")
      val loaded = o.optInt("loadCount")
      val unloaded = o.optInt("unloadCount")
      val deliveryStatus = o.optString("deliveryStatus")
      // Shows loaded lines while "ready" and unloaded lines while "delivering", out of
      // shipLineCount. Any other status is shown raw. The order number is always appended: "ready"
      // with loadCount 2, shipLineCount 4 and orderNo "A1" gives "2/4A1", while "delivered" gives
      // just "A1".
      val statusDisplay = when (deliveryStatus) {
        "delivered" -> ""
        "ready" -> "${loaded}/${shipLines}"
        "delivering" -> "${unloaded}/${shipLines}"
        else -> deliveryStatus
      } + o.optString("orderNo")
      OrderListItem(
        id = o.getInt("id"),
        orderNo = o.optString("orderNo"),
        customerCode = o.optString("customerCode"),
        customerName = o.optString("customerName"),
        routeName = o.optString("routeName", ""),
        routeSeq = o.optInt("routeSeq"),
        statusText = statusDisplay,
        customerPhone = o.optString("customerPhone"),
        customerAddress = o.optString("customerAddress"),
      )
    }
  }

  /**
   * Shared parser for every detail and action response. Only "id" on the order, its lines and its
   * mark groups is required; a missing "lines" or "markGroups" array yields an empty list.
   */
  private fun parseDetail(item: JSONObject): OrderDetail {
    val linesArr = item.optJSONArray("lines") ?: JSONArray()
    val lines = List(linesArr.length()) { i ->
      val o = linesArr.getJSONObject(i)
      // qtyDisplay falls back to qtyInput when absent. Units that are blank are normalised to the
      // empty string.
      OrderLine(
        id = o.getInt("id"),
        productId = o.optInt("productId"),
        productCode = o.optString("productCode"),
        productName = o.optString("productName"),
        productImage = o.optString("productImage"),
        unitNo = o.optString("unitNo"),
        qtyDisplay = o.optString("qtyDisplay", o.optString("qtyInput")),
        largeUnit = o.optString("largeUnit", "").ifBlank { "" },
        smallUnit = o.optString("smallUnit", "").ifBlank { "" },
        pickConfirmed = o.optBoolean("pickConfirmed"),
        shortage = o.optBoolean("shortage"),
        needCount = o.optBoolean("needCount"),
        counted = o.optBoolean("counted"),
        loadConfirmed = o.optBoolean("loadConfirmed"),
        unloadConfirmed = o.optBoolean("unloadConfirmed"),
        markCode = o.optString("markCode"),
      )
    }
    // Blank photo URLs are dropped, so the list holds only non-blank strings.
    val deliveryPhotos = item.optJSONArray("deliveryPhotoUrls")?.let { arr ->
      List(arr.length()) { i -> arr.optString(i) }.filter { it.isNotBlank() }
    } ?: emptyList()
    val marksArr = item.optJSONArray("markGroups") ?: JSONArray()
    val markGroups = List(marksArr.length()) { i ->
      val m = marksArr.getJSONObject(i)
      MarkGroup(
        markKey = m.optString("markKey"),
        lineCount = m.optInt("lineCount"),
        photoUrl = m.optString("photoUrl"),
        done = m.optBoolean("done"),
      )
    }
    // Coordinates are null when the key is absent or JSON null, since isNull covers both cases.
    // returnPickupStatus defaults to "none".
    return OrderDetail(
      id = item.getInt("id"),
      orderNo = item.optString("orderNo"),
      customerCode = item.optString("customerCode"),
      customerName = item.optString("customerName"),
      customerPhone = item.optString("customerPhone"),
      customerAddress = item.optString("customerAddress"),
      customerLat = if (item.isNull("customerLat")) null else item.optDouble("customerLat"),
      customerLng = if (item.isNull("customerLng")) null else item.optDouble("customerLng"),
      routeName = item.optString("routeName", ""),
      pickStatus = item.optString("pickStatus"),
      deliveryStatus = item.optString("deliveryStatus"),
      deliveryPhotoUrls = deliveryPhotos,
      markGroups = markGroups,
      returnPickupStatus = item.optString("returnPickupStatus", "none"),
      returnPickupNote = item.optString("returnPickupNote"),
      // Accepts camelCase and snake_case keys; entries without a valid line id are skipped
      returnPickupItems = item.optJSONArray("returnPickupItems")?.let { arr ->
        List(arr.length()) { i ->
          val r = arr.optJSONObject(i) ?: return@List null
          // Non-object entries were already mapped to null above. optInt returns the fallback when
          // a key is missing or not numeric, so an entry with neither key gets 0 and is then
          // skipped.
          val lineId = r.optInt("lineId", r.optInt("line_id", 0))
          if (lineId <= 0) return@List null
          ReturnPickupItem(
            lineId = lineId,
            productId = r.optInt("productId", r.optInt("product_id", 0)),
            productCode = r.optString("productCode", r.optString("product_code")),
            productName = r.optString("productName", r.optString("product_name")),
            qtyDisplay = r.optString("qtyDisplay", r.optString("qty_display")),
            amount = r.optDouble("amount", 0.0),
          )
        }.filterNotNull()
      } ?: emptyList(),
      lines = lines,
    )
  }

  /**
   * Requests only pending pickups. statusText is the trimmed itemSummary, or the order number when
   * the summary is blank.
   */
  suspend fun returnPickupList(): List<OrderListItem> {
    val j = request("GET", "/field/return-pickup-list?status=pending")
    val arr = j.optJSONArray("items") ?: JSONArray()
    return List(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      val summary = o.optString("itemSummary").trim()
      OrderListItem(
        id = o.getInt("id"),
        orderNo = o.optString("orderNo"),
        customerCode = o.optString("customerCode"),
        customerName = o.optString("customerName"),
        routeName = o.optString("routeName", ""),
        routeSeq = o.optInt("routeSeq"),
        statusText = if (summary.isNotBlank()) summary else o.optString("orderNo"),
        customerPhone = o.optString("customerPhone"),
        customerAddress = o.optString("customerAddress"),
      )
    }
  }

  suspend fun returnPickupDetail(id: Int): OrderDetail {
    val j = request("GET", "/field/return-pickup/$id")
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * condition is normalised: any value other than exactly "damaged" is sent as "good". Photos are
   * sent as strings in the given order. Returns the server's "msg", or "" when it is absent.
   */
  suspend fun completeReturnPickup(
    orderId: Int,
    photos: List<String>,
    condition: String = "good",
    reason: String = "",
  ): String {
    val photosArr = JSONArray()
    photos.forEach { photosArr.put(it) }
    val body = JSONObject()
      .put("photos", photosArr)
      .put("condition", if (condition == "damaged") "damaged" else "good")
      .put("reason", reason)
    val j = request("POST", "/field/return-pickup/$orderId/complete", body)
    return j.optString("msg")
  }

  /**
   * Fetches a single order in its pick view.
   */
  suspend fun pickDetail(id: Int): OrderDetail {
    val j = request("GET", "/field/pick/$id")
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun deliveryDetail(id: Int): OrderDetail {
    val j = request("GET", "/field/delivery/$id")
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * Sends the shortage flag and its note together; the default is a normal confirmation with an
   * empty note.
   */
  suspend fun confirmPickLine(orderId: Int, lineId: Int, shortage: Boolean = false, note: String = ""): OrderDetail {
    val j = request(
      "POST",
      "/field/pick/$orderId/lines/$lineId/confirm",
      JSONObject().put("shortage", shortage).put("shortageNote", note),
    )
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun undoPickLine(orderId: Int, lineId: Int): OrderDetail {
    // Action endpoints post an empty JSON object rather than no body.
    val j = request("POST", "/field/pick/$orderId/lines/$lineId/undo", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun finishPick(orderId: Int): OrderDetail {
    val j = request("POST", "/field/pick/$orderId/complete", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun loadLine(orderId: Int, lineId: Int): OrderDetail {
    // Load and unload actions each return the updated order.
    val j = request("POST", "/field/delivery/$orderId/lines/$lineId/load", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun undoLoadLine(orderId: Int, lineId: Int): OrderDetail {
    val j = request("POST", "/field/delivery/$orderId/lines/$lineId/load/undo", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun unloadLine(orderId: Int, lineId: Int): OrderDetail {
    val j = request("POST", "/field/delivery/$orderId/lines/$lineId/unload", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  suspend fun undoUnloadLine(orderId: Int, lineId: Int): OrderDetail {
    val j = request("POST", "/field/delivery/$orderId/lines/$lineId/unload/undo", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * Marks every line as loaded in one call.
   */
  suspend fun loadAllDelivery(orderId: Int): OrderDetail {
    val j = request("POST", "/field/delivery/$orderId/load-all", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * The photo is sent as a single string in the "photo" field, together with the mark key.
   */
  suspend fun unloadMark(orderId: Int, markKey: String, photoDataUrl: String): OrderDetail {
    val j = request(
      "POST",
      "/field/delivery/$orderId/unload-mark",
      JSONObject().put("markKey", markKey).put("photo", photoDataUrl),
    )
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * Starts the delivery and returns the updated order.
   */
  suspend fun startDelivery(orderId: Int): OrderDetail {
    val j = request("POST", "/field/delivery/$orderId/start", JSONObject())
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * paperSigned defaults to true, and photos keep their given order.
   */
  suspend fun completeDelivery(
    orderId: Int,
    photos: List<String>,
    note: String = "",
    paperSigned: Boolean = true,
  ): OrderDetail {
    val photosArr = JSONArray()
    photos.forEach { photosArr.put(it) }
    val j = request(
      "POST",
      "/field/delivery/$orderId/complete",
      JSONObject()
        .put("paperSigned", paperSigned)
        .put("photos", photosArr)
        .put("note", note),
    )
    return parseDetail(j.getJSONObject("item"))
  }

  /**
   * Absent counters read as 0 and absent flags as false; each item still requires "id".
   */
  suspend fun progressList(): List<ProgressItem> {
    val j = request("GET", "/field/progress")
    val arr = j.optJSONArray("items") ?: JSONArray()
    return List(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      ProgressItem(
        id = o.getInt("id"),
        orderNo = o.optString("orderNo"),
        customerCode = o.optString("customerCode"),
        customerName = o.optString("customerName"),
        routeName = o.optString("routeName", ""),
        pickStatus = o.optString("pickStatus"),
        deliveryStatus = o.optString("deliveryStatus"),
        lineCount = o.optInt("lineCount"),
        pickCount = o.optInt("pickCount"),
        shortageCount = o.optInt("shortageCount"),
        loadCount = o.optInt("loadCount"),
        unloadCount = o.optInt("unloadCount"),
        shipLineCount = o.optInt("shipLineCount"),
        pickDone = o.optBoolean("pickDone"),
        loadDone = o.optBoolean("loadDone"),
        unloadDone = o.optBoolean("unloadDone"),
        paperSigned = o.optBoolean("paperSigned"),
      )
    }
  }

  /**
   * The counted and uncounted totals come from the top-level response and are not computed from
   * the items. Each item requires "productId".
   */
  suspend fun countStatus(): CountStatusResult {
    val j = request("GET", "/field/count-status")
    val arr = j.optJSONArray("items") ?: JSONArray()
    val items = List(arr.length()) { i ->
      val o = arr.getJSONObject(i)
      CountItem(
        productId = o.getInt("productId"),
        productCode = o.optString("productCode"),
        productName = o.optString("productName"),
        counted = o.optBoolean("counted"),
        countDisplay = o.optString("countDisplay"),
        countedAt = o.optString("countedAt"),
      )
    }
    return CountStatusResult(
      counted = j.optInt("counted"),
      uncounted = j.optInt("uncounted"),
      items = items,
    )
  }

  suspend fun resetProductCount(productId: Int) {
    // The response is discarded; the caller gets only completion or whatever request throws.
    request("POST", "/field/products/$productId/reset-count", JSONObject())
  }

  suspend fun resetAllProductCount() {
    request("POST", "/field/products/reset-count-all", JSONObject())
  }

  /**
   * adjustStock is always sent as true, and orderId goes out as salesOrderId.
   */
  suspend fun countProduct(productId: Int, orderId: Int, qty: Double, inputUnit: String, photos: List<String>) {
    val photosArr = JSONArray()
    photos.forEach { photosArr.put(it) }
    request(
      "POST",
      "/field/products/$productId/count",
      JSONObject()
        .put("qty", qty)
        .put("inputUnit", inputUnit)
        .put("salesOrderId", orderId)
        .put("photos", photosArr)
        .put("adjustStock", true),
    )
  }
}

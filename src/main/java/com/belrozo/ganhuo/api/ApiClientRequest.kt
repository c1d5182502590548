/*
 * Sends one JSON request via ApiClient, adding the Session token as Bearer when auth is set, and
 * returns the parsed reply or throws ApiException.
 */
package com.belrozo.ganhuo.api

import com.belrozo.ganhuo.data.Session
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 共用 HTTP 辅助：构建请求、注入 Bearer Token、错误抛 ApiException。
 * 返回完整 JSON。
 */
internal suspend fun apiClientRequest(
    path: String,
    auth: Boolean,
    body: JSONObject?,
    method: String
): JSONObject {
    val b = Request.Builder().url(ApiClient.url(path))
    if (auth) {
        // Fails before any network call when no token is stored.
        val tok = Session.token ?: throw ApiException("未登录")
        b.header("Authorization", "Bearer $tok")
    }
    val reqBody = body?.run {
        toString().toRequestBody(ApiClient.jsonType)
    }
    // POST and PUT send {} when body is null; other methods pass reqBody as is.
    when (method) {
        "GET" -> b.get()
        "POST" -> b.post(reqBody ?: "{}".toRequestBody(ApiClient.jsonType))
        "PUT" -> b.put(reqBody ?: "{}".toRequestBody(ApiClient.jsonType))
        else -> b.method(method, reqBody)
    }
    ApiClient.client.newCall(b.build()).execute().use { resp ->
        val raw = resp.body?.string().orEmpty()
        // A blank body becomes {}, so a 2xx with no content returns an empty object.
        val text = if (raw.isNotBlank()) raw else "{}"
        val json = try { JSONObject(text) } catch (e: Exception) {
            throw ApiException("响应无效 (${resp.code})")
        }
        // 协议：成功=HTTP 2xx（ok 可选）；失败=HTTP 非 2xx，或 ok:false + msg。
        val failed = !resp.isSuccessful ||
                (json.optBoolean("ok", resp.isSuccessful) == false && json.has("msg"))
        val explicitOk = resp.isSuccessful && json.optBoolean("ok", false)
        // Non-2xx throws the server msg, else a fallback with the status, e.g. HTTP 404 with {}
        // throws 请求失败 404.
        if (failed && !explicitOk) {
            throw ApiException(json.optString("msg", "请求失败 ${resp.code}"))
        }
        if (!json.optBoolean("ok", true) && json.has("msg")) {
            // ok:false → 直接抛出服务端 msg
            throw ApiException(json.optString("msg", "失败"))
        }
        // A 2xx with ok:false but no msg still returns.
        return json
    }
}

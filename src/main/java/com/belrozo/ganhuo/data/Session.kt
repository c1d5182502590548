/*
 * Keeps the signed-in user's token, identity, roles and permission map in a private
 * SharedPreferences file and derives access checks from them. init must run before any property or
 * check is used, because every accessor reads the lateinit prefs. Roles are stored as a JSON array
 * string and permissions as a JSON object string. Role checks read roles, hasPerm reads
 * permissions, and the boss role short-circuits both. webUserJson packs the same values for web
 * pages, and clear wipes them all.
 */
package com.belrozo.ganhuo.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** 登录态与角色缓存。 */
object Session {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("ganhuo_session", Context.MODE_PRIVATE)
    }

    /**
     * Every setter uses apply(), so the in-memory value changes at once and the disk write is
     * queued; storing a null token removes the key.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    var displayName: String
        get() = prefs.getString("displayName", "") ?: ""
        set(v) = prefs.edit().putString("displayName", v).apply()

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()

    /**
     * Reads as 0 when no id has been stored.
     */
    var userId: Int
        get() = prefs.getInt("userId", 0)
        set(v) = prefs.edit().putInt("userId", v).apply()

    var roles: List<String>
        get() {
            // A missing key parses as an empty array, giving an empty role list.
            val raw = prefs.getString("roles", "[]") ?: "[]"
            val arr = JSONArray(raw)
            return (0 until arr.length()).map { arr.getString(it) }
        }
        set(v) {
            // For example listOf("boss", "picker") is stored as ["boss","picker"].
            val arr = JSONArray()
            v.forEach { arr.put(it) }
            prefs.edit().putString("roles", arr.toString()).apply()
        }

    /** 员工权限 JSON 对象字符串：true 可访问，false 禁止（老板恒全开）。 */
    var permissionsJson: String
        get() = prefs.getString("permissions", "{}") ?: "{}"
        set(v) = prefs.edit().putString("permissions", v.ifBlank { "{}" }).apply()

    /**
     * A blank token counts as logged out, the same as null.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /** 是否可拣货（boss / clerk / picker 任一角色）。 */
    fun canPick(): Boolean = roles.contains("boss") || roles.contains("clerk") || roles.contains("picker")

    /** 是否可送货（boss / clerk / delivery 任一角色）。 */
    fun canDelivery(): Boolean = roles.contains("boss") || roles.contains("clerk") || roles.contains("delivery")

    /** 是否为老板或 clerk 角色。 */
    fun isBossOrClerk(): Boolean = roles.contains("boss") || roles.contains("clerk")

    fun isBoss(): Boolean = roles.contains("boss")

    /** 老板恒全开；员工按 Session 里的 permissions，未配置或解析失败时默认允许。 */
    fun hasPerm(permId: String): Boolean {
        if (isBoss()) return true
        return try {
            val o = JSONObject(permissionsJson)
            // With {"retailPos":false}, hasPerm("retailPos") is false; with {} or an unrelated key
            // it is true, and malformed JSON also ends in true via the catch.
            if (o.has(permId)) o.optBoolean(permId, true) else true
        } catch (_: Exception) {
            true
        }
    }

    /** 各网页页面允许访问的角色列表。 */
    private val PAGE_ROLES: Map<String, List<String>> = mapOf(
        "workbench" to listOf("boss", "clerk", "seller", "picker", "delivery"),
        "products" to listOf("boss", "clerk"),
        "purchases" to listOf("boss", "clerk"),
        "sales" to listOf("boss", "clerk"),
        "pos" to listOf("boss", "clerk", "seller"),
        "import" to listOf("boss", "clerk"),
        "labels" to listOf("boss", "clerk"),
        "stock" to listOf("boss", "clerk", "picker"),
        "count" to listOf("boss", "clerk"),
        "warehouses" to listOf("boss", "clerk"),
        "customers" to listOf("boss", "clerk"),
        "routes" to listOf("boss", "clerk"),
        "finance" to listOf("boss", "clerk"),
        "analytics" to listOf("boss", "clerk"),
        "database" to listOf("boss"),
        "backup" to listOf("boss"),
        "accounts" to listOf("boss"),
    )

    /** 老板可见全部页面；未列出的页面对所有人开放。 */
    fun canSeeWebPage(pageId: String): Boolean {
        if (isBoss()) return true
        // Page ids absent from the map are open to every role.
        val allowed = PAGE_ROLES[pageId] ?: return true
        // A seller asking for "products" matches neither boss nor clerk and is refused; a seller
        // asking for "pos" passes here and then depends on the retailPos permission.
        if (!allowed.any { roles.contains(it) }) return false
        if (pageId == "pos") {
            return hasPerm("retailPos")
        }
        return true
    }

    /** 供网页端使用的用户对象。 */
    fun webUserJson(): JSONObject {
        // Unparseable permissions become an empty object instead of throwing.
        val perms = try {
            JSONObject(permissionsJson)
        } catch (_: Exception) {
            JSONObject()
        }
        return JSONObject()
            .put("id", userId)
            .put("username", username)
            .put("displayName", displayName.ifBlank { username })
            .put("roles", JSONArray(roles))
            .put("permissions", perms)
    }

    fun clear() {
        // Removes every key, so afterwards isLoggedIn is false, roles read as empty and userId as
        // 0.
        prefs.edit().clear().apply()
    }
}

package com.belrozo.ganhuo.util

import android.content.Context
import android.widget.ImageView
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.data.Session
import com.bumptech.glide.Glide

object FieldUi {

    fun bindThumb(iv: ImageView, path: String?) {
        // A blank URL cancels any earlier load into this (recycled) view, clears it and shows a
        // light grey background instead of asking Glide to load.
        val url = ApiClient.mediaUrl(path)
        if (url.isBlank()) {
            Glide.with(iv).clear(iv)
            iv.setImageDrawable(null)
            iv.setBackgroundColor(0xFFEEEEEE.toInt())
        } else {
            Glide.with(iv).load(url).centerCrop()
                .placeholder(android.R.color.darker_gray).into(iv)
        }
    }

    /** 水印行：第一行 tag，随后非空的额外行 / 操作人 / 定位 / 时间 */
    fun watermarkLines(ctx: Context, tag: String, extra: List<String> = emptyList()): List<String> {
        val who = Session.displayName.ifBlank { Session.username }
        val geo = GeoHelper.lastKnownLine(ctx)
        // The tag is always first, so burn(highlightFirst = true) enlarges it, and the time line
        // is always last.
        return buildList {
            add(tag)
            addAll(extra.filter { it.isNotBlank() })
            if (who.isNotBlank()) add("操作人 $who")
            if (!geo.isNullOrBlank()) add(geo)
            add(Watermark.nowLine())
        }
    }
}

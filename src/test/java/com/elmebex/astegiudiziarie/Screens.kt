/*
 * Test helper that collects the visible, non-blank texts of a view tree depth first. For an
 * activity, it prints those texts and saves a PNG of the decor view once the view has a size.
 */
package com.elmebex.astegiudiziarie

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

/** What a screen shows: its visible texts, and a picture of it under target/screens. */
object Screens {

    fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree, since its children are never visited.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun show(activity: Activity, name: String): List<String> {
        val root = activity.window.decorView
        val texts = texts(root)
        println("== $name (${activity.javaClass.simpleName})")
        texts.forEach { println("   $it") }
        // A decor view not yet laid out has zero size, and createBitmap would throw. The picture
        // is then skipped, but the texts are still printed and returned.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return texts
    }
}

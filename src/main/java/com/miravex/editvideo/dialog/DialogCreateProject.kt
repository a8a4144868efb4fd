package com.miravex.editvideo.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner

import com.miravex.editvideo.R
import com.miravex.editvideo.common.PREF_DIALOG_CREATE_PROJECT_RADIO_ID
import com.miravex.editvideo.common.Pref
import com.miravex.editvideo.model.ConfigSpeed

import java.io.File

/**
 * Asks for the project (a typed new name or one of the existing project folders) and the output
 * size before saving. onSave gets the project name and the chosen width and height; the caller
 * dismisses the dialog.
 */
class DialogCreateProject(
    private val context: Context,
    projects: ArrayList<File>,
    width: Int,
    height: Int,
    private val onSave: (path: String, width: Int, height: Int) -> Unit
) {
    companion object {
        private const val DEFAULT_PROJECT_NAME = "Project1"
    }

    private val dialog = Dialog(context)
    private val spProject: Spinner
    private val edProjectName: EditText
    private val rgSize: RadioGroup
    private val btSave: Button
    private val btCancel: Button
    private val projectNames: List<String> = projects.map { it.name }

    // Original, half and quarter of the first video's size.
    private val sizes: List<ConfigSpeed> = listOf(
        configSize(R.string.size_original, width, height, 1),
        configSize(R.string.size_half, width, height, 2),
        configSize(R.string.size_quarter, width, height, 4)
    )
    private val sizeButtons = ArrayList<RadioButton>()

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_project)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        spProject = dialog.findViewById(R.id.spProject)
        edProjectName = dialog.findViewById(R.id.edProjectName)
        rgSize = dialog.findViewById(R.id.rgSize)
        btSave = dialog.findViewById(R.id.btSave)
        btCancel = dialog.findViewById(R.id.btCancel)

        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, projectNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spProject.adapter = adapter

        // The size chosen last time is checked again.
        val checkedIndex = Pref.getInt(context, PREF_DIALOG_CREATE_PROJECT_RADIO_ID, 0)
        sizes.forEachIndexed { index, size ->
            val button = RadioButton(context)
            button.id = View.generateViewId()
            setSizeText(button, size)
            rgSize.addView(button)
            sizeButtons.add(button)
            if (index == checkedIndex) {
                rgSize.check(button.id)
            }
        }

        btSave.setOnClickListener {
            // With no size checked the original size is used.
            val index = sizeButtons.indexOfFirst { it.isChecked }.coerceAtLeast(0)
            Pref.putInt(context, PREF_DIALOG_CREATE_PROJECT_RADIO_ID, index)
            val typedName = edProjectName.text.toString().trim()
            val projectName = if (typedName.isNotEmpty()) {
                typedName
            } else {
                projectNames.getOrNull(spProject.selectedItemPosition) ?: DEFAULT_PROJECT_NAME
            }
            onSave(projectName, sizes[index].w, sizes[index].h)
        }
        btCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Divides the size by divisor and rounds down to even numbers, as video encoders need them;
     * e.g. 854x480 / 4 gives 212x120.
     */
    private fun configSize(nameId: Int, width: Int, height: Int, divisor: Int): ConfigSpeed {
        val w = width / divisor / 2 * 2
        val h = height / divisor / 2 * 2
        return ConfigSpeed(context.getString(nameId), "${w}x$h", w, h)
    }

    @SuppressLint("SetTextI18n")
    private fun setSizeText(button: RadioButton, size: ConfigSpeed) {
        button.text = "${size.name} (${size.detail})"
    }

    fun isShow(): Boolean {
        return dialog.isShowing
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}

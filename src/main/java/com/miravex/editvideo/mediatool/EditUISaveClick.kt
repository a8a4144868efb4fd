/*
 * Shows the loading bar, then after 200 ms loads the project list on a background thread and opens
 * a fresh create-project dialog sized to the first video. Its callback saves with the chosen name
 * and size, then closes the dialog.
 */
package com.miravex.editvideo.mediatool

import android.os.Handler
import android.os.Looper
import android.view.View
import com.miravex.editvideo.dialog.DialogCreateProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class EditUISaveClick(
    private val ui: EditUI
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ui.loadingBar?.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            GlobalScope.launch(Dispatchers.Main) {
                // withContext returns to the Main dispatcher, so the dialog and loading bar below
                // are touched on the UI thread.
                val listProjectData = withContext(Dispatchers.IO) {
                    ui.loadProjectData(ui.context)
                }
                // An open dialog is closed before it is replaced.
                if (ui.dialogCreateProject?.isShow() == true) {
                    ui.dialogCreateProject?.dismiss()
                }
                ui.dialogCreateProject = DialogCreateProject(
                    ui.context,
                    listProjectData, ui.widthVideoFirst,
                    ui.heightVideoFirst,
                    { projectName: String, width: Int, height: Int ->
                        ui.onSaveClicked(projectName, width, height)
                        ui.dialogCreateProject?.dismiss()
                    }
                )
                ui.dialogCreateProject?.show()
                ui.loadingBar?.visibility = View.GONE
            }
        }, 200)
    }
}

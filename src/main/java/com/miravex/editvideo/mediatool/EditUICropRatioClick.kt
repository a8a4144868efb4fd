/*
 * Opens the crop-ratio popup on the tapped view. The chosen type sets how videoView crops: CUSTOM
 * frees the ratio, and every other listed type locks it to a fixed width-to-height pair. The popup
 * is built again on each click.
 */
package com.miravex.editvideo.mediatool

import android.view.View
import com.miravex.editvideo.mediatool.crop.PopupSelectCrop

internal class EditUICropRatioClick(
    private val ui: EditUI
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popupSelectCrop = PopupSelectCrop(ui.context) { ratio: PopupSelectCrop.TypeCrop ->
            when (ratio) {
                PopupSelectCrop.TypeCrop.CUSTOM -> {
                    ui.videoView?.setFixedAspectRatio(false)
                }

                PopupSelectCrop.TypeCrop.SQUARE -> {
                    // 10, 10 reduces to 1:1.
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(10, 10)
                }

                PopupSelectCrop.TypeCrop.PORTRAIT -> {
                    // 8, 16 reduces to 1:2.
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(8, 16)
                }

                PopupSelectCrop.TypeCrop.LANDSCAPE -> {
                    // 16, 8 reduces to 2:1.
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(16, 8)
                }

                PopupSelectCrop.TypeCrop.S43 -> {
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(4, 3)
                }

                PopupSelectCrop.TypeCrop.S169 -> {
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(16, 9)
                }

                PopupSelectCrop.TypeCrop.S189 -> {
                    // 18, 9 also reduces to 2:1, the same ratio as LANDSCAPE.
                    ui.videoView?.setFixedAspectRatio(true)
                    ui.videoView?.setAspectRatio(18, 9)
                }

                else -> {}
            }
        }
        if (popupSelectCrop.isShow) {
            popupSelectCrop.dismiss()
        } else {
            popupSelectCrop.show(v!!)
        }
    }
}

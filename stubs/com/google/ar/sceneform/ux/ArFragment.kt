/*
 * Stand-in for Sceneform's ArFragment (com.google.ar.sceneform.ux); Sceneform is a renderer that no
 * registry here serves. Its view is the stand-in ArSceneView; it hands plane taps to its listener.
 */
package com.google.ar.sceneform.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.ArSceneView

class ArFragment : Fragment() {
    fun interface OnViewCreatedListener {
        fun onViewCreated(arSceneView: ArSceneView)
    }

    fun interface OnTapArPlaneListener {
        fun onTapPlane(hitResult: HitResult, plane: Plane, motionEvent: MotionEvent)
    }

    lateinit var arSceneView: ArSceneView
        private set
    private var onViewCreatedListener: OnViewCreatedListener? = null
    private var onTapArPlaneListener: OnTapArPlaneListener? = null

    /**
     * Creates no session and asks for no camera permission, unlike Sceneform's ArFragment, so
     * arSceneView.session stays null until the app sets it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arSceneView = ArSceneView(requireContext())
        arSceneView.onPlaneTap = { hit, plane, event -> onTapArPlaneListener?.onTapPlane(hit, plane, event) }
        return arSceneView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreatedListener?.onViewCreated(arSceneView)
    }

    /** Called at once when the view already exists. */
    fun setOnViewCreatedListener(onViewCreatedListener: OnViewCreatedListener?) {
        this.onViewCreatedListener = onViewCreatedListener
        if (view != null) onViewCreatedListener?.onViewCreated(arSceneView)
    }

    fun setOnTapArPlaneListener(onTapArPlaneListener: OnTapArPlaneListener?) {
        this.onTapArPlaneListener = onTapArPlaneListener
    }
}

package com.example.cubear

import android.Manifest
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.example.cubear.data.Cube
import com.example.cubear.data.CubeDB
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.ux.ArFragment

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen AR editor that places, stacks, deletes, saves and reloads blocks on horizontal
 * planes. Block positions in placedCubes are world coordinates. The reference pose from the first
 * plane that receives a block, or the plane found on load, is the origin for height limits,
 * ground-level checks and saving.
 */
class ArActivity : AppCompatActivity() {

    private lateinit var arFragment: ArFragment
    lateinit var database: CubeDB
    private lateinit var trackingStatusText: TextView
    
    private var objectAnchor: Anchor? = null // Anchor for the current object being placed
    private var referenceAnchor: Anchor? = null // Fixed reference point for (0,0,0) - never changes

    /**
     * -1 means the workspace has not been saved as a build.
     */
    internal var buildId: Int = -1
    private var isNewBuild: Boolean = true
    /**
     * Order is the order blocks were placed or loaded, which decides which block wins in footprint
     * lookups.
     */
    internal val placedCubes: MutableList<PlacedCube> = mutableListOf()
    /**
     * Set only after session.configure succeeds. It stops repeated setup from onCreate, the
     * permission result and onResume.
     */
    private var isArSessionConfigured = false
    private var isLoadingBuild = false // Prevent multiple load attempts

    /**
     * true on the first request so ARCore may prompt. Set false after INSTALL_REQUESTED and back
     * to true once configured.
     */
    private var userRequestedInstall = true
    /**
     * Kept so each new toast can cancel the previous one.
     */
    private var currentToast: Toast? = null

    /**
     * Must be a string android.graphics.Color.parseColor accepts; every placement parses it.
     */
    private var selectedColorHex: String = "#0000FF" // Default blue
    private var selectedColorName: String = "Blue"
    
    // Available colors (15 colors in 5x3 grid)
    private val availableColors = listOf(
        // Top row (left to right)
        ColorOption("#12C583", "Green Teal"),
        ColorOption("#70FDBF", "Light Mint"),
        ColorOption("#0CF574", "Bright Green"),
        ColorOption("#27DEEB", "Cyan"),
        ColorOption("#FFAD56", "Light Orange"),
        // Middle row (left to right)
        ColorOption("#FBAB18", "Orange"),
        ColorOption("#5C77F0", "Blue Purple"),
        ColorOption("#FF8B52", "Coral"),
        ColorOption("#FE5F00", "Dark Orange"),
        ColorOption("#AA82FB", "Light Purple"),
        // Bottom row (left to right)
        ColorOption("#E26DB5", "Pink Purple"),
        ColorOption("#F55D3E", "Red Orange"),
        ColorOption("#AF0838", "Dark Red"),
        ColorOption("#F91C30", "Bright Red"),
        ColorOption("#9A0002", "Maroon")
    )
    
    data class ColorOption(val hexCode: String, val name: String)
    
    // Shape types available for building
    private var selectedShape: String = "CUBE" // Default shape
    private var selectedShapeName: String = "Cube"
    
    /**
     * id must match the strings in getShapeDimensions and the shape when blocks; unknown ids
     * render as a cube.
     */
    data class ShapeOption(val id: String, val name: String, val size: String, val imageResId: Int)
    
    /**
     * This order is the order shown in the shape dialog.
     */
    private val availableShapes = listOf(
        ShapeOption("CUBE", "Cube", "1×1×1", R.drawable.cube),
        ShapeOption("RECTANGLE_TALL", "Rectangle Tall", "1×2×1", R.drawable.rectangle_high),
        ShapeOption("RECTANGLE_WIDE", "Rectangle Wide", "2×1×1", R.drawable.rectangle_wide),
        ShapeOption("CYLINDER_SMALL", "Cylinder", "1×1", R.drawable.cylinder_small),
        ShapeOption("CYLINDER_TALL", "Cylinder Tall", "1×2", R.drawable.cylinder_tall),
        ShapeOption("PYRAMID", "Pyramid", "1×1×1", R.drawable.pyramid),
        ShapeOption("ROOF", "Roof", "1×1×1", R.drawable.roof),
        ShapeOption("RAMP", "Ramp", "1×1×1", R.drawable.ramp_mirrored),
        ShapeOption("MIRRORED_RAMP", "Mirrored Ramp", "1×1×1", R.drawable.ramp),
        ShapeOption("ARCH", "Arch", "3×1×1", R.drawable.arch)
    )

    // Mode system - CREATE mode for adding blocks, DELETE mode for removing blocks
    private var currentMode: String = "CREATE" // "CREATE" or "DELETE"
    private var currentModeName: String = "Create"
    
    // Calculate shape dimensions (1 grid unit = CUBE_SIZE = 0.04854369m)
    private fun getShapeDimensions(shape: String): Triple<Float, Float, Float> {
        // Returns (width, height, depth) in meters
        val oneUnit = CUBE_SIZE
        
        // Returns (width, height, depth) in meters. Widths and depths are whole multiples of
        // CUBE_SIZE, which findTappedBlockWithSubGrid relies on to count cells. Unknown ids use
        // 1×1×1.
        return when (shape) {
            "CUBE" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "RECTANGLE_TALL" -> Triple(oneUnit, oneUnit * 2, oneUnit) // 1×2×1
            "RECTANGLE_WIDE" -> Triple(oneUnit * 2, oneUnit, oneUnit) // 2×1×1
            "CYLINDER_SMALL" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "CYLINDER_TALL" -> Triple(oneUnit, oneUnit * 2, oneUnit) // 1×2×1
            "PYRAMID" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "ROOF" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "RAMP" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "MIRRORED_RAMP" -> Triple(oneUnit, oneUnit, oneUnit) // 1×1×1
            "ARCH" -> Triple(oneUnit * 3, oneUnit, oneUnit) // 3×1×1
            else -> Triple(oneUnit, oneUnit, oneUnit) // Default 1×1×1
        }
    }

    // Height of a block's top surface; a block stacked on it has its bottom here
    private fun topOf(cube: PlacedCube): Float = cube.posY + getShapeDimensions(cube.shape).second
    
    // Find tapped block and calculate sub-grid position within it
    private fun findTappedBlockWithSubGrid(tapX: Float, tapZ: Float): Pair<PlacedCube, Pair<Float, Float>>? {
        // Compares only X and Z, so every block in a column matches and the first in placedCubes
        // order wins. Footprints come from getShapeDimensions and ignore the rotation fields.
        // Bounds are inclusive, so a tap exactly on a shared edge picks the earlier block. Returns
        // null when the list is empty or nothing contains the tap.
        for (cube in placedCubes) {
            val dimensions = getShapeDimensions(cube.shape)
            val width = dimensions.first
            val depth = dimensions.third
            
            // Calculate block bounds (centered at cube position)
            val minX = cube.posX - width / 2f
            val maxX = cube.posX + width / 2f
            val minZ = cube.posZ - depth / 2f
            val maxZ = cube.posZ + depth / 2f
            
            // Check if tap is within this block
            if (tapX >= minX && tapX <= maxX && tapZ >= minZ && tapZ <= maxZ) {
                // Calculate which sub-grid within the block was tapped
                val relativeX = tapX - cube.posX
                val relativeZ = tapZ - cube.posZ
                
                // Convert to grid indices within the block (0-based)
                val widthInGrids = round(width / CUBE_SIZE).toInt()
                // round, not toInt, so a float ratio such as 2.9999998 still counts as 3 cells.
                val depthInGrids = round(depth / CUBE_SIZE).toInt()
                
                // Calculate sub-grid position (centered coordinates)
                val gridIndexX = ((relativeX + width / 2f) / CUBE_SIZE).toInt().coerceIn(0, widthInGrids - 1)
                // Example: RECTANGLE_WIDE at posX 0 is 0.0970874 wide. A tap at x = 0.01 gives
                // (0.01 + 0.0485437) / 0.0485437 = 1.206, index 1. coerceIn keeps a tap on the far
                // edge, where the ratio equals the cell count, in the last cell.
                val gridIndexZ = ((relativeZ + depth / 2f) / CUBE_SIZE).toInt().coerceIn(0, depthInGrids - 1)
                
                // Convert back to world position
                val placementX = cube.posX - width / 2f + gridIndexX * CUBE_SIZE + CUBE_SIZE / 2f
                // Index 1 of that block maps back to 0 - 0.0485437 + 0.0485437 + 0.0242718 =
                // 0.0242718, the centre of its second unit.
                val placementZ = cube.posZ - depth / 2f + gridIndexZ * CUBE_SIZE + CUBE_SIZE / 2f
                
                Log.d(TAG, "Tapped block '${cube.shape}' at grid unit ($gridIndexX, $gridIndexZ) -> position ($placementX, $placementZ)")
                
                return Pair(cube, Pair(placementX, placementZ))
            }
        }
        return null
    }

    companion object {
        // Ensure camera permission
        private const val CAMERA_PERMISSION_CODE = 100
        private const val MAX_STACK_HEIGHT = 15 // Allow stacking up to 15 cubes high
        private const val GRID_SQUARE_SIZE = 0.05f // 5cm grid squares matching plane texture
        private const val GRID_UV_SCALE = 50.0f // UV repeat scale for the plane grid texture
        /**
         * Stack steps, one-unit shape sizes and the assist distances derive from this.
         */
        private const val CUBE_SIZE = 0.04854369f // Cube side length in meters
        private const val PLACEMENT_ASSIST_ZONE = CUBE_SIZE * 0.6f // 60% of cube size for assist placement range
        /**
         * Together with the assist zone this leaves a ring about 0.0097 m wide around each
         * block centre.
         */
        private const val DIRECT_TAP_THRESHOLD = CUBE_SIZE * 0.4f // Direct tap must be within 40% of cube center
        private const val TAG = "ArActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)

        database = CubeDB.getDatabase(this)
        arFragment = supportFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment
        trackingStatusText = findViewById(R.id.tracking_status_text)

        findViewById<AppCompatButton>(R.id.btn_back).setOnClickListener {
            finish() // Close this activity and return to the previous one
        }

        findViewById<AppCompatButton>(R.id.btn_save_build).setOnClickListener {
            showSaveDialog()
        }

        findViewById<ImageButton>(R.id.btn_select_color).setOnClickListener {
            showColorSelectionDialog()
        }

        findViewById<ImageButton>(R.id.btn_select_shape).setOnClickListener {
            showShapeSelectionDialog()
        }

        // Setup mode toggle - custom tap handler for switching modes
        setupModeToggle()

        // Get build info from intent
        buildId = intent.getIntExtra("build_id", -1)
        // A build is loaded only when is_new_build is false and build_id is present. Defaults mean
        // a fresh, unsaved workspace.
        isNewBuild = intent.getBooleanExtra("is_new_build", true)

        // Configure the plane grid and scene listeners once the AR view exists
        arFragment.setOnViewCreatedListener { arSceneView ->
            val planeRenderer = arSceneView.planeRenderer

            // The grid texture uses REPEAT wrapping, so GRID_UV_SCALE tiles it across the plane.
            Texture.builder()
                .setSource(this, R.drawable.grid)
                .setSampler(
                    Texture.Sampler.builder()
                        .setWrapMode(Texture.Sampler.WrapMode.REPEAT)
                        .build()
                )
                .build()
                .thenAccept { texture ->
                    planeRenderer.material.thenAccept { material ->
                        material.setTexture("texture", texture)
                        // Parameters are set by name on the plane renderer's material; a name the
                        // material lacks is not reported here. Alpha 0.7 keeps the camera image
                        // visible through the grid.
                        material.setFloat4(
                            "color",
                            Color(1f, 0f, 0f, 0.7f)
                        ) // Semi-transparent red
                        material.setFloat2(
                            "uvScale",
                            GRID_UV_SCALE,
                            GRID_UV_SCALE
                        )
                    }
                }
                .exceptionally { throwable ->
                    Log.e(TAG, "Failed to load plane texture", throwable)
                    // Texture failure only logs; the plane renderer is still enabled below.
                    null
                }
            planeRenderer.isEnabled = true
            planeRenderer.isVisible = true
            planeRenderer.setShadowReceiver(true)

            // Add an update listener to the scene for tracking status
            arSceneView.scene.addOnUpdateListener { frameTime ->
                val frame = arSceneView.arFrame
                // arFrame is null until the session delivers a frame, and the status text is left
                // unchanged until then.
                if (frame != null) {
                    val cameraTracking = frame.camera.trackingState
                    // Check if any planes are currently being tracked
                    val isPlaneTrackingActive = arSceneView.session?.getAllTrackables(
                        Plane::class.java
                    )?.any { it.trackingState == TrackingState.TRACKING } ?: false
                    // Runs every frame. Any TRACKING plane, whatever its orientation, switches the
                    // text to the placement hint.
                    updateTrackingStatus(cameraTracking, isPlaneTrackingActive)
                }
            }

            // Setup tap listener for direct cube selection
            arSceneView.scene.setOnTouchListener { hitTestResult, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN is handled, so one touch creates or deletes at most one
                    // block here.
                    val hitNode = hitTestResult.node
                    
                    // Check if we tapped on a placed cube
                    if (hitNode != null && hitNode.renderable != null) {
                        val tappedCube = placedCubes.find { cube ->
                            // Check if the hit node belongs to this cube (or is a child of it)
                            var node: Node? = hitNode
                            // The hit node may be cubeNode or a mesh node below it. Walk up until
                            // this cube's AnchorNode matches. The Scene at the top is not a Node,
                            // so the cast yields null and the loop ends.
                            while (node != null) {
                                if (node == cube.anchorNode) return@find true
                                node = node.parent as? Node
                            }
                            false
                        }
                        
                        if (tappedCube != null) {
                            Log.d(TAG, "Tapped on cube at (${tappedCube.posX}, ${tappedCube.posY}, ${tappedCube.posZ})")
                            
                            // Handle DELETE mode
                            if (currentMode == "DELETE") {
                                // The plane-tap handler checks and clears this flag, so the same
                                // gesture is not also handled there as a plane tap in DELETE mode.
                                cubeJustDeleted = true // Flag to prevent delete on plane tap
                                deleteCube(tappedCube)
                            } else {
                                // CREATE mode - place block on top
                                // Try to calculate sub-grid position from hit test
                                val frame = arSceneView.arFrame
                                var usedSubGridPosition = false
                                
                                if (frame != null) {
                                    // hitTest casts the touch ray against ARCore trackables, not
                                    // Sceneform nodes. hitResults[0] is the nearest hit, normally
                                    // the plane surface under the block.
                                    val hitResults = frame.hitTest(motionEvent)
                                    if (hitResults.isNotEmpty()) {
                                        val hitPose = hitResults[0].hitPose
                                        val tapX = hitPose.tx()
                                        val tapZ = hitPose.tz()
                                        
                                        Log.d(TAG, "Hit test position: ($tapX, $tapZ)")
                                        
                                        val tappedBlockResult = findTappedBlockWithSubGrid(tapX, tapZ)
                                        if (tappedBlockResult != null) {
                                            val (block, position) = tappedBlockResult
                                            // Sub-grid placement is used only when the plane hit
                                            // lies in the footprint of the same block whose node
                                            // was touched. Otherwise the stack goes on the block
                                            // centre.
                                            if (block == tappedCube) {
                                                Log.d(TAG, "Sub-grid match! Placing at (${position.first}, ${position.second})")
                                                placeCubeOnTopOfAtPosition(tappedCube, position.first, position.second)
                                                usedSubGridPosition = true
                                            }
                                        }
                                    }
                                }
                                
                                // Fallback to regular center placement if sub-grid detection didn't work
                                if (!usedSubGridPosition) {
                                    Log.d(TAG, "Using center placement fallback")
                                    placeCubeOnTopOf(tappedCube)
                                }
                            }
                            // Returning true marks touches on placed blocks as handled. Touches
                            // that hit no placed block return false so other handlers can take
                            // them.
                            return@setOnTouchListener true
                        }
                    }
                }
                false
            }

            // Handle camera permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // With permission missing, the session is enabled from onRequestPermissionsResult
                // instead.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_CODE
                )
            } else {
                // Permission already granted, enable AR
                arSceneView.post {
                    // Posted so it runs after this callback returns. maybeEnableArSession does
                    // nothing once isArSessionConfigured is set.
                    maybeEnableArSession()
                    // If loading existing build, do it now since we're in initialization block
                    if (!isNewBuild && buildId != -1) {
                        // loadBuild is not suspending. It launches its own coroutine and ignores
                        // calls while a load is in progress.
                        lifecycleScope.launch {
                            loadBuild(buildId)
                        }
                    }
                }
            }
        }

        // Add cube placement on tap
        arFragment.setOnTapArPlaneListener { hitResult, plane, motionEvent ->
            // Ignore taps if in delete mode (but allow direct cube taps which are handled by scene touch listener)
            if (currentMode == "DELETE") {
                // Check if this was an empty area tap (not on a cube)
                if (cubeJustDeleted) {
                    // The touch on the block itself was handled by the scene touch listener; this
                    // clears the flag it set so the same gesture is ignored once.
                    cubeJustDeleted = false
                    return@setOnTapArPlaneListener
                }
                
                // Try to see if we hit an empty plane area
                val frame = arFragment.arSceneView.arFrame
                if (frame != null) {
                    val hitResults = frame.hitTest(motionEvent)
                    for (hit in hitResults) {
                        val hitTrackable = hit.trackable
                        // Only the first hit inside a plane polygon is checked. The toast appears
                        // only when that point lies outside every block footprint, so taps on
                        // blocks stay silent.
                        if (hitTrackable is Plane && hitTrackable.isPoseInPolygon(hit.hitPose)) {
                            // Check if we didn't hit a cube first
                            val hitPose = hit.hitPose
                            val tappedResult = findTappedBlockWithSubGrid(hitPose.tx(), hitPose.tz())
                            if (tappedResult == null) {
                                showToast("Cannot place blocks in Delete Mode")
                            }
                            break
                        }
                    }
                }
                // Nothing is placed in DELETE mode.
                return@setOnTapArPlaneListener
            }

            // Only upward-facing horizontal planes accept blocks. HORIZONTAL plane finding also
            // reports downward-facing planes, which end here.
            if (plane.type != Plane.Type.HORIZONTAL_UPWARD_FACING) {
                showToast("Tap on a flat, horizontal surface to place the object.")
                return@setOnTapArPlaneListener
            }

            // Get the grid coordinates and snapped pose
            val hitPose = hitResult.hitPose ?: run {
                showToast("Failed to get hit position")
                return@setOnTapArPlaneListener
            }

            val (gridX, gridZ, snappedPose) = convertPoseToGridCoordinates(hitPose, plane)

            // Set the reference anchor once at the plane's center. This is the fixed point for our (0,0,0) origin.
            if (referenceAnchor == null) {
                // Create reference anchor at plane center (this is our fixed (0,0,0) point)
                val session = arFragment.arSceneView.session
                // Set once, from the first plane that receives a block. It stays the origin for
                // stack limits, ground-level checks and saving even when later taps hit other
                // planes. planeRotation is stored at the same time and fixes the grid orientation
                // from then on.
                referenceAnchor = session?.createAnchor(plane.centerPose)
                referencePose = plane.centerPose
                // Store the plane's rotation for grid-aligned placement
                planeRotation = plane.centerPose.rotationQuaternion
                Log.d(TAG, "Reference anchor set at plane center: (${plane.centerPose.tx()}, ${plane.centerPose.ty()}, ${plane.centerPose.tz()})")
            }

            // Placement logic for assisted building
            var finalPosX = snappedPose.tx()
            var finalPosZ = snappedPose.tz()
            val finalPosY = snappedPose.ty() // Always ground level for initial placement
            var isDirectTap = false
            
            // Direct tap on existing block with sub-grid precision
            val tappedResult = findTappedBlockWithSubGrid(finalPosX, finalPosZ)
            if (tappedResult != null) {
                val (tappedCube, subGridPosition) = tappedResult
                // Direct tap detected - stack on top with sub-grid positioning
                isDirectTap = true
                finalPosX = subGridPosition.first
                finalPosZ = subGridPosition.second
                Log.d(TAG, "Direct tap detected on '${tappedCube.shape}' - will stack at sub-grid position ($finalPosX, $finalPosZ)")
                // Continue to height check below
            } else {
                // No direct tap - check if we're near an existing block at ground level
                val nearbyBlock = findNearestBlockInAssistZone(finalPosX, finalPosZ)
                
                // Assist placement: a tap just outside a ground-level block's centre zone moves to
                // the neighbouring position beside it instead of the raw tap cell.
                if (nearbyBlock != null) {
                    // Near existing block - use adjacent grid placement
                    val (adjustedX, adjustedZ) = calculateAdjacentPosition(finalPosX, finalPosZ, nearbyBlock.posX, nearbyBlock.posZ)
                    
                    // Snap adjusted position to grid
                    val planeCenterPos = plane.centerPose.translation
                    val localX = adjustedX - planeCenterPos[0]
                    val localZ = adjustedZ - planeCenterPos[2]
                    
                    // round snaps to multiples of GRID_SQUARE_SIZE from the plane centre.
                    // convertPoseToGridCoordinates instead returns cell centres half a square off
                    // those multiples. kotlin.math.round sends ties to the even integer: local
                    // 0.175 gives 3.5, then 4, then 0.2; 0.125 gives 2.5, then 2, then 0.1.
                    val adjustedGridX = round(localX / GRID_SQUARE_SIZE).toInt()
                    val adjustedGridZ = round(localZ / GRID_SQUARE_SIZE).toInt()
                    val snappedLocalX = adjustedGridX * GRID_SQUARE_SIZE
                    val snappedLocalZ = adjustedGridZ * GRID_SQUARE_SIZE
                    
                    finalPosX = planeCenterPos[0] + snappedLocalX
                    finalPosZ = planeCenterPos[2] + snappedLocalZ
                    
                    Log.d(TAG, "Assist placement - snapped to grid at ($finalPosX, $finalPosZ)")
                    // Continue to height check below
                }
                // else: Far from blocks - use existing placement as-is (already set above)
                // Continue to height check below
            }
            
            // Find all cubes at this position (after determining final position)
            val cubesAtPosition = placedCubes.filter {
                // Two positions count as the same column when X and Z each differ by under 1 mm. Y
                // is ignored, so every block in a stack matches.
                abs(it.posX - finalPosX) < 0.001f &&
                        abs(it.posZ - finalPosZ) < 0.001f
            }
            
            val stackTopY = if (cubesAtPosition.isNotEmpty()) {
                cubesAtPosition.maxOf { topOf(it) }
            } else {
                // No block centre at this sub-cell yet: the top of the tapped block itself
                tappedResult?.first?.let { topOf(it) } ?: finalPosY
            }
            
            // Ground placement happens only when nothing is in this column and the tap missed
            // every footprint. Otherwise the block goes on the top of the highest entry, one
            // CUBE_SIZE above a one-unit block and two above a tall one.
            // Example: cubes at y = -0.8 and -0.7515 give about -0.7029.
            val newCubeYPosition = if (cubesAtPosition.isEmpty() && !isDirectTap) {
                // Ground level placement - first block
                finalPosY
            } else {
                // Stack on the top of the highest block at this location
                stackTopY
            }
            
            // Check if placing here would exceed MAX_STACK_HEIGHT
            val heightAbovePlane = newCubeYPosition - finalPosY
            // A block whose middle would rise above the limit, the 16th in a column, is refused.
            val maxHeightAllowed = MAX_STACK_HEIGHT * CUBE_SIZE
            if (heightAbovePlane + CUBE_SIZE / 2 > maxHeightAllowed) {
                showToast("Maximum stack height (15 blocks) reached at this location!")
                return@setOnTapArPlaneListener
            }
            
            // Create the anchor at the snapped tap position
            val session = arFragment.arSceneView.session
            // This anchor sits at the final X and Z, at tap height, even for a stacked block; the
            // stack height is carried by cubeNode's local Y below. The stacking helpers instead
            // anchor at the stacked height.
            val finalPose = Pose(floatArrayOf(finalPosX, snappedPose.ty(), finalPosZ), snappedPose.rotationQuaternion)
            val objectAnchor = session?.createAnchor(finalPose) ?: run {
                showToast("Failed to create anchor at snapped position")
                return@setOnTapArPlaneListener
            }

            // Create and place the cube with selected color
            val colorInt = android.graphics.Color.parseColor(selectedColorHex)

            // The block is added to placedCubes only when this future completes. The column and
            // height checks above used the list as it stood at tap time.
            MaterialFactory.makeOpaqueWithColor(this, Color(colorInt))
                .thenAccept { material ->
                    val anchorNode = AnchorNode(objectAnchor)
                    anchorNode.setParent(arFragment.arSceneView.scene)

                    // Create the actual renderable node (cube or imported model)
                    val cubeNode = Node()
                    cubeNode.setParent(anchorNode)

                    // Unknown shape ids fall back to a 1×1×1 cube, matching getShapeDimensions.
                    when (selectedShape) {
                        "CUBE" -> {
                            val cube = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cube
                        }
                        "RECTANGLE_TALL" -> {
                            val rectangle = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE * 2f, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = rectangle
                        }
                        "RECTANGLE_WIDE" -> {
                            val rectangle = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE * 2f, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = rectangle
                        }
                        "CYLINDER_SMALL" -> {
                            val cylinder = ShapeFactory.makeCylinder(
                                CUBE_SIZE * 0.5f,
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cylinder
                        }
                        "CYLINDER_TALL" -> {
                            val cylinder = ShapeFactory.makeCylinder(
                                CUBE_SIZE * 0.5f,
                                CUBE_SIZE * 2f,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cylinder
                        }
                        "PYRAMID" -> {
                            // Create pyramid mesh matching the image
                            val pyramid = ShapeModelLoader.makePyramid(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            // ShapeModelLoader returns a node parented under cubeNode, so the
                            // renderable sits one level below cubeNode. The scene touch listener
                            // walks up parents for this reason.
                            pyramid.setParent(cubeNode)
                        }
                        "ROOF" -> {
                            // Create roof mesh matching the image
                            val roof = ShapeModelLoader.makeRoof(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            roof.setParent(cubeNode)
                        }
                        "RAMP" -> {
                            // Create ramp mesh matching the image
                            val ramp = ShapeModelLoader.makeRamp(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            ramp.setParent(cubeNode)
                        }
                        "MIRRORED_RAMP" -> {
                            // Create mirrored ramp mesh matching the image
                            val mirroredRamp = ShapeModelLoader.makeMirroredRamp(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            mirroredRamp.setParent(cubeNode)
                        }
                        "ARCH" -> {
                            // Create arch mesh matching the image
                            val arch = ShapeModelLoader.makeArch(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            arch.setParent(cubeNode)
                        }
                        else -> {
                            val cube = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cube
                        }
                    }

                    // Calculate the offset for the visual within the anchor node
                    // The anchor should be at the center of the grid, but cubes should stack
                    // First cube sits ON the grid surface, second cube sits on top of first, etc.

                    // Calculate height above the grid surface (0 for first cube, one cube height for second, etc.)
                    val heightAboveGrid = newCubeYPosition - snappedPose.ty()
                    
                    // Shape-specific offset corrections to ensure bottom sits on grid
                    val bottomOffset = when (selectedShape) {
                        "CUBE", "RECTANGLE_WIDE" -> CUBE_SIZE * 0.5f // Standard half-height offset
                        "CYLINDER_SMALL" -> CUBE_SIZE * 0.5f // Cylinder is centered, needs half-height
                        "CYLINDER_TALL", "RECTANGLE_TALL" -> CUBE_SIZE // Tall shapes are centered, need their half-height
                        "PYRAMID" -> 0f // Pyramid model seems to have origin at base center, no offset needed
                        "ROOF" -> 0f // Roof model seems to have origin at base center, no offset needed
                        "RAMP" -> 0f // Ramp model seems to have origin at base center, no offset needed
                        "MIRRORED_RAMP" -> 0f // Mirrored ramp model seems to have origin at base center, no offset needed
                        "ARCH" -> CUBE_SIZE * 0.5f // Arch needs half-height to sit on grid
                        else -> CUBE_SIZE * 0.5f // Default offset
                    }

                    // The Y offset is: (how high above grid we need to be) + (shape-specific bottom offset)
                    val yOffset = heightAboveGrid + bottomOffset

                    // Local Y is the height above the grid plus the shape's bottom offset.
                    // ShapeFactory shapes are centred on (0,0,0), so their bottom lies half their
                    // height below the origin. Example: third CUBE in a column is 2 * 0.04854369 =
                    // 0.0970874, plus 0.0242718, giving 0.1213592. The same offset table is
                    // repeated in both stacking helpers and differs in recreateCubeInScene, so
                    // changing one copy leaves the others as they are.
                    cubeNode.localPosition = Vector3(0f, yOffset, 0f)

                    // Store the cube with its position, color, shape, size percentage, and rotation
                    placedCubes.add(
                        PlacedCube(
                            anchorNode = anchorNode,
                            posX = finalPosX,
                            posY = newCubeYPosition, // Store the actual stacked Y position
                            posZ = finalPosZ,
                            color = selectedColorHex,
                            shape = selectedShape,
                            sizePercentage = 100f, // Always full size
                            rotationX = 0f, // No rotation by default
                            rotationY = 0f,
                            rotationZ = 0f
                        )
                    )

                    Log.d(
                        TAG,
                        "Shape '$selectedShape' placed at world position: (${finalPosX}, ${newCubeYPosition}, ${finalPosZ}) with color $selectedColorHex"
                    )
                }
                .exceptionally { throwable ->
                    Log.e(TAG, "Error creating material: ${throwable.message}")
                    showToast("Error placing object: ${throwable.message}")
                    null
                }
        }
    }

    /**
     * Stacks on the top of the highest block sharing baseCube's X and Z. Callers pass a cube
     * taken from placedCubes, so cubesAtLocation contains at least baseCube and maxOf has an
     * element.
     */
    private fun placeCubeOnTopOf(baseCube: PlacedCube) {
        // Find all cubes at this location
        val cubesAtLocation = placedCubes.filter {
            abs(it.posX - baseCube.posX) < 0.001f &&
                    abs(it.posZ - baseCube.posZ) < 0.001f
        }

        // Calculate Y position for the new cube (on the top of the highest one at this location)
        val newCubeYPosition = cubesAtLocation.maxOf { topOf(it) }

        // Calculate height from REFERENCE POINT - not from the base cube!
        val referenceY = referencePose?.ty() ?: baseCube.posY - (cubesAtLocation.size * CUBE_SIZE)
        // Height is measured from referencePose, not from the base block, so every stack shares
        // one limit. Example: reference y = -0.8 and new y = -0.12 give 0.68 m, allowed; new y =
        // -0.08 gives 0.72 m, a block rising past 0.728 m, refused.
        val heightFromReference = newCubeYPosition - referenceY
        val maxHeight = MAX_STACK_HEIGHT * CUBE_SIZE // 0.7281554m (72.82 cm)

        if (heightFromReference + CUBE_SIZE / 2 > maxHeight) {
            showToast("Maximum stack height (15 blocks) reached!")
            return
        }

        // Create a new anchor for this stacked cube using the reference point rotation
        // Ensure reference pose is set
        val refPose = referencePose ?: run {
            Log.e(TAG, "Reference pose not set, cannot place cube")
            showToast("Error: Reference not set")
            return
        }
        
        // Use the same rotation as the plane to ensure grid alignment
        val rotation = planeRotation ?: refPose.rotationQuaternion

        // Anchored at the stacked height with the grid rotation, so cubeNode needs only
        // bottomOffset. Tap placement instead puts the height into local Y.
        val stackedPose = Pose(
            floatArrayOf(baseCube.posX, newCubeYPosition, baseCube.posZ),
            rotation
        )

        val session = arFragment.arSceneView.session
        val stackedAnchor = session?.createAnchor(stackedPose) ?: run {
            showToast("Failed to create anchor")
            return
        }

        // Create and place the cube with selected color
        val colorInt = android.graphics.Color.parseColor(selectedColorHex)

        MaterialFactory.makeOpaqueWithColor(this, Color(colorInt))
            .thenAccept { material ->
                val anchorNode = AnchorNode(stackedAnchor)
                anchorNode.setParent(arFragment.arSceneView.scene)

                // Create the actual renderable node (cube or imported model)
                val cubeNode = Node()
                cubeNode.setParent(anchorNode)

                when (selectedShape) {
                    "CUBE" -> {
                        val cube = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cube
                    }
                    "RECTANGLE_TALL" -> {
                        val rectangle = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE * 2f, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = rectangle
                    }
                    "RECTANGLE_WIDE" -> {
                        val rectangle = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE * 2f, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = rectangle
                    }
                    "CYLINDER_SMALL" -> {
                        val cylinder = ShapeFactory.makeCylinder(
                            CUBE_SIZE * 0.5f,
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cylinder
                    }
                    "CYLINDER_TALL" -> {
                        val cylinder = ShapeFactory.makeCylinder(
                            CUBE_SIZE * 0.5f,
                            CUBE_SIZE * 2f,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cylinder
                    }
                    "PYRAMID" -> {
                        // Create pyramid mesh matching the image
                        val pyramid = ShapeModelLoader.makePyramid(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        pyramid.setParent(cubeNode)
                    }
                    "ROOF" -> {
                        // Create roof mesh matching the image
                        val roof = ShapeModelLoader.makeRoof(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        roof.setParent(cubeNode)
                    }
                    "RAMP" -> {
                        // Create ramp mesh matching the image
                        val ramp = ShapeModelLoader.makeRamp(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        ramp.setParent(cubeNode)
                    }
                    "MIRRORED_RAMP" -> {
                        // Create mirrored ramp mesh matching the image
                        val mirroredRamp = ShapeModelLoader.makeMirroredRamp(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        mirroredRamp.setParent(cubeNode)
                    }
                    "ARCH" -> {
                        // Create arch mesh matching the image
                        val arch = ShapeModelLoader.makeArch(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        arch.setParent(cubeNode)
                    }
                    else -> {
                        val cube = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cube
                    }
                }

                // Set local position with shape-specific offset
                val bottomOffset = when (selectedShape) {
                    "CUBE", "RECTANGLE_WIDE" -> CUBE_SIZE * 0.5f // Standard half-height offset
                    "CYLINDER_SMALL" -> CUBE_SIZE * 0.5f // Cylinder is centered, needs half-height
                    "CYLINDER_TALL", "RECTANGLE_TALL" -> CUBE_SIZE // Tall shapes are centered, need their half-height
                    "PYRAMID" -> 0f // Pyramid model seems to have origin at base center, no offset needed
                    "ROOF" -> 0f // Roof model seems to have origin at base center, no offset needed
                    "RAMP" -> 0f // Ramp model seems to have origin at base center, no offset needed
                    "MIRRORED_RAMP" -> 0f // Mirrored ramp model seems to have origin at base center, no offset needed
                    "ARCH" -> CUBE_SIZE * 0.5f // Arch needs half-height to sit on grid
                    else -> CUBE_SIZE * 0.5f // Default offset
                }

                cubeNode.localPosition = Vector3(0f, bottomOffset, 0f)

                // Add to our tracking list with shape and rotation
                placedCubes.add(
                    PlacedCube(
                        anchorNode = anchorNode,
                        posX = baseCube.posX,
                        posY = newCubeYPosition,
                        posZ = baseCube.posZ,
                        color = selectedColorHex,
                        shape = selectedShape,
                        sizePercentage = 100f,
                        rotationX = 0f,
                        rotationY = 0f,
                        rotationZ = 0f,
                    )
                )

                Log.d(
                    TAG,
                    "Stacked cube on top at: (${baseCube.posX}, $newCubeYPosition, ${baseCube.posZ})"
                )
            }
            .exceptionally { throwable ->
                Log.e(TAG, "Error creating stacked cube: ${throwable.message}")
                showToast("Error placing cube: ${throwable.message}")
                null
            }
    }
    
    // Place cube at custom position within an existing block
    private fun placeCubeOnTopOfAtPosition(baseCube: PlacedCube, targetX: Float, targetZ: Float) {
        // Find all cubes at this location
        val cubesAtLocation = placedCubes.filter {
            abs(it.posX - targetX) < 0.001f &&
                    abs(it.posZ - targetZ) < 0.001f
        }

        // Calculate Y position for the new cube: the top of the highest cube at this location
        val newCubeYPosition = if (cubesAtLocation.isNotEmpty()) {
            cubesAtLocation.maxOf { topOf(it) }
        } else {
            // No block centre at this sub-cell yet, so the new block sits on the top of the
            // tapped block itself.
            topOf(baseCube)
        }

        // Check height from REFERENCE POINT
        val referenceY = referencePose?.ty() ?: (baseCube.posY - CUBE_SIZE)
        val heightFromReference = newCubeYPosition - referenceY
        val maxHeight = MAX_STACK_HEIGHT * CUBE_SIZE

        if (heightFromReference + CUBE_SIZE / 2 > maxHeight) {
            showToast("Maximum stack height (15 blocks) reached!")
            return
        }

        // Create anchor
        val refPose = referencePose ?: run {
            Log.e(TAG, "Reference pose not set, cannot place cube")
            showToast("Error: Reference not set")
            return
        }

        // Use the same rotation as the plane to ensure grid alignment
        val rotation = planeRotation ?: refPose.rotationQuaternion

        // Uses the sub-cell X and Z rather than the base block's centre; the new entry therefore
        // forms its own column for later stacking.
        val stackedPose = Pose(
            floatArrayOf(targetX, newCubeYPosition, targetZ),
            rotation
        )

        val session = arFragment.arSceneView.session
        val stackedAnchor = session?.createAnchor(stackedPose) ?: run {
            showToast("Failed to create anchor")
            return
        }

        // Create and place the cube
        val colorInt = android.graphics.Color.parseColor(selectedColorHex)

        MaterialFactory.makeOpaqueWithColor(this, Color(colorInt))
            .thenAccept { material ->
                val anchorNode = AnchorNode(stackedAnchor)
                anchorNode.setParent(arFragment.arSceneView.scene)

                val cubeNode = Node()
                cubeNode.setParent(anchorNode)

                when (selectedShape) {
                    "CUBE" -> {
                        val cube = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cube
                    }
                    "RECTANGLE_TALL" -> {
                        val rectangle = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE * 2f, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = rectangle
                    }
                    "RECTANGLE_WIDE" -> {
                        val rectangle = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE * 2f, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = rectangle
                    }
                    "CYLINDER_SMALL" -> {
                        val cylinder = ShapeFactory.makeCylinder(
                            CUBE_SIZE * 0.5f,
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cylinder
                    }
                    "CYLINDER_TALL" -> {
                        val cylinder = ShapeFactory.makeCylinder(
                            CUBE_SIZE * 0.5f,
                            CUBE_SIZE * 2f,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cylinder
                    }
                    "PYRAMID" -> {
                        // Create pyramid mesh matching the image
                        val pyramid = ShapeModelLoader.makePyramid(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        pyramid.setParent(cubeNode)
                    }
                    "ROOF" -> {
                        // Create roof mesh matching the image
                        val roof = ShapeModelLoader.makeRoof(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        roof.setParent(cubeNode)
                    }
                    "RAMP" -> {
                        // Create ramp mesh matching the image
                        val ramp = ShapeModelLoader.makeRamp(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        ramp.setParent(cubeNode)
                    }
                    "MIRRORED_RAMP" -> {
                        // Create mirrored ramp mesh matching the image
                        val mirroredRamp = ShapeModelLoader.makeMirroredRamp(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        mirroredRamp.setParent(cubeNode)
                    }
                    "ARCH" -> {
                        // Create arch mesh matching the image
                        val arch = ShapeModelLoader.makeArch(
                            CUBE_SIZE,
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        arch.setParent(cubeNode)
                    }
                    else -> {
                        val cube = ShapeFactory.makeCube(
                            Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                            Vector3(0f, 0f, 0f),
                            material
                        )
                        cubeNode.renderable = cube
                    }
                }

                // Set local position with shape-specific offset
                val bottomOffset = when (selectedShape) {
                    "CUBE", "RECTANGLE_WIDE" -> CUBE_SIZE * 0.5f // Standard half-height offset
                    "CYLINDER_SMALL" -> CUBE_SIZE * 0.5f // Cylinder is centered, needs half-height
                    "CYLINDER_TALL", "RECTANGLE_TALL" -> CUBE_SIZE // Tall shapes are centered, need their half-height
                    "PYRAMID" -> 0f // Pyramid model seems to have origin at base center, no offset needed
                    "ROOF" -> 0f // Roof model seems to have origin at base center, no offset needed
                    "RAMP" -> 0f // Ramp model seems to have origin at base center, no offset needed
                    "MIRRORED_RAMP" -> 0f // Mirrored ramp model seems to have origin at base center, no offset needed
                    "ARCH" -> CUBE_SIZE * 0.5f // Arch needs half-height to sit on grid
                    else -> CUBE_SIZE * 0.5f // Default offset
                }

                cubeNode.localPosition = Vector3(0f, bottomOffset, 0f)

                placedCubes.add(
                    PlacedCube(
                        anchorNode = anchorNode,
                        posX = targetX,
                        posY = newCubeYPosition,
                        posZ = targetZ,
                        color = selectedColorHex,
                        shape = selectedShape,
                        sizePercentage = 100f,
                        rotationX = 0f,
                        rotationY = 0f,
                        rotationZ = 0f
                    )
                )

                Log.d(
                    TAG,
                    "Stacked cube on multi-unit block at: ($targetX, $newCubeYPosition, $targetZ)"
                )
            }
            .exceptionally { throwable ->
                Log.e(TAG, "Error creating stacked cube: ${throwable.message}")
                showToast("Error placing cube: ${throwable.message}")
                null
            }
    }

    fun loadBuild(buildId: Int) {
        // Prevent multiple load attempts
        if (isLoadingBuild) {
            Log.w(TAG, "Already loading a build, ignoring duplicate call")
            return
        }
        
        // isLoadingBuild must be cleared on every exit below: empty build, no plane, success and
        // exception. If one path skipped it, every later load would be ignored.
        isLoadingBuild = true
        
        lifecycleScope.launch {
            try {
                // Only the database read runs on the IO dispatcher. The coroutine resumes on the
                // main thread, where ARCore and Sceneform objects are touched.
                val cubes = withContext(Dispatchers.IO) {
                    loadBuildCubes(buildId)
                }

                if (cubes.isEmpty()) {
                    showToast("Build is empty or not found!")
                    isLoadingBuild = false
                    return@launch
                }

                Log.d(TAG, "Loading build with ${cubes.size} cubes")
                
                // Log first few cube coordinates for debugging
                cubes.take(5).forEachIndexed { index, cube ->
                    Log.d(TAG, "Cube $index from DB: pos=(${cube.posX}, ${cube.posY}, ${cube.posZ}), color=${cube.color}")
                }

                // Wait for a plane to be detected
                showToast("Waiting for surface detection to load build...")
                
                var planeDetected = false
                var detectedPlane: Plane? = null
                
                // Try to detect a plane (wait up to 10 seconds)
                for (attempt in 0 until 100) {
                    // Polls up to 100 times at 100 ms, roughly 10 s, without blocking the main
                    // thread. The first TRACKING upward-facing plane wins, whichever plane that
                    // is.
                    delay(100)
                    
                    val session = arFragment.arSceneView?.session
                    val allPlanes = session?.getAllTrackables(Plane::class.java)
                    
                    // Find the first tracking plane
                    detectedPlane = allPlanes?.firstOrNull { 
                        it.trackingState == TrackingState.TRACKING && 
                        it.type == Plane.Type.HORIZONTAL_UPWARD_FACING 
                    }
                    
                    if (detectedPlane != null) {
                        planeDetected = true
                        break
                    }
                }
                
                if (!planeDetected || detectedPlane == null) {
                    showToast("Could not detect surface! Please scan a flat area and try loading again.")
                    Log.w(TAG, "No plane detected for loading build")
                    isLoadingBuild = false
                    return@launch
                }
                
                Log.d(TAG, "Plane detected! Loading cubes relative to plane center")
                
                // Create reference anchor at plane center for this build
                val session = arFragment.arSceneView.session
                // Reference anchor and pose are replaced by this plane's centre. Later saves and
                // stack-height checks measure from here, not from any earlier reference.
                referenceAnchor = session?.createAnchor(detectedPlane.centerPose)
                referencePose = detectedPlane.centerPose
                Log.d(TAG, "Reference anchor set for loaded build at: (${detectedPlane.centerPose.tx()}, ${detectedPlane.centerPose.ty()}, ${detectedPlane.centerPose.tz()})")

                // Clear any existing cubes in this session
                placedCubes.forEach { it.anchorNode.anchor?.detach() }
                // Anchors are detached before the list is cleared, because clearing the list drops
                // the only references to them.
                placedCubes.clear()

                // Recreate each cube at its offset from the detected plane center
                var successCount = 0
                cubes.forEachIndexed { index, cube ->
                    Log.d(TAG, "Loading cube ${index + 1}/${cubes.size}")
                    // recreateCubeInScene returns before its material future completes.
                    // successCount counts cubes dispatched, not cubes that reached placedCubes,
                    // and a failed anchor or material only logs.
                    recreateCubeInScene(cube, detectedPlane)
                    successCount++
                    delay(100) // Small delay between cube placements
                }

                // Final wait to ensure all renderables are visible
                delay(500)
                
                showToast("Build loaded with $successCount cube(s)! Look around to find them.")
                Log.d(TAG, "Build $buildId loaded successfully with $successCount cubes")
                
                isLoadingBuild = false
            } catch (e: Exception) {
                Log.e(TAG, "Error loading build: ${e.message}", e)
                showToast("Error loading build: ${e.message}")
                isLoadingBuild = false
            }
        }
    }

    private fun recreateCubeInScene(cube: Cube, plane: Plane) {
        // Check if AR session is initialized
        if (!::arFragment.isInitialized || arFragment.arSceneView == null) {
            // Calls arriving after the view or activity has gone skip the cube, leaving only a log
            // line.
            Log.w(TAG, "AR Fragment not ready, cannot recreate cube")
            return
        }
        
        // Check if activity is still alive
        if (isFinishing || isDestroyed) {
            Log.w(TAG, "Activity finishing/destroyed, skipping cube creation")
            return
        }
        
        Log.d(TAG, "Creating cube from DB: offset=(${cube.posX}, ${cube.posY}, ${cube.posZ})")
        
        // Get the plane's center pose
        val planeCenterPose = plane.centerPose
        val planeCenterTranslation = planeCenterPose.translation
        // Each cube takes the plane's rotation so its faces line up with the plane grid.
        val planeRotation = planeCenterPose.rotationQuaternion
        
        Log.d(TAG, "Plane center: (${planeCenterTranslation[0]}, ${planeCenterTranslation[1]}, ${planeCenterTranslation[2]})")
        
        // Calculate absolute position by adding offsets to plane center
        // X and Z are horizontal offsets on the plane
        // Y is the height offset above the plane center
        val targetX = planeCenterTranslation[0] + cube.posX
        // Offsets are added along world axes. planeRotation orients the cube but does not rotate
        // the offset, so a build reloaded on a plane with a different heading keeps its world-axis
        // layout. Example: plane centre (1.0, -0.8, 2.0) and offset (0.05, 0.0485, 0) give (1.05,
        // -0.7515, 2.0).
        val targetY = planeCenterTranslation[1] + cube.posY  // Use plane's actual Y + cube's height
        // placedCubes receives these absolute values. After a load, posX/posY/posZ are therefore
        // world coordinates, the same as for blocks placed by tapping.
        val targetZ = planeCenterTranslation[2] + cube.posZ
        
        Log.d(TAG, "Target world position: ($targetX, $targetY, $targetZ)")
        
        // The try covers only scheduling. Failures inside the material future go to exceptionally
        // below. runOnUiThread runs the block at once when already on the main thread, as it is
        // when called from loadBuild.
        try {
            // Create renderable on UI thread
            runOnUiThread {
                // Double-check activity state on UI thread
                if (isFinishing || isDestroyed) {
                    Log.w(TAG, "Activity finishing before material creation, aborting")
                    return@runOnUiThread
                }
                
                // A stored colour that parseColor rejects falls back to blue instead of aborting
                // the load.
                val parsedColor = try {
                    android.graphics.Color.parseColor(cube.color)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse color '${cube.color}', using blue as fallback")
                    android.graphics.Color.BLUE // Fallback to blue if parsing fails
                }
                
                // The activity-state check is repeated after each asynchronous step because the
                // activity can close while the future is pending.
                MaterialFactory.makeOpaqueWithColor(this, Color(parsedColor))
                    .thenAccept { material ->
                        // Check again after async operation
                        if (isFinishing || isDestroyed) {
                            Log.w(TAG, "Activity finishing after material creation, aborting")
                            return@thenAccept
                        }
                        
                        // Create a pose at the calculated world position
                        val cubePose = Pose(
                            floatArrayOf(targetX, targetY, targetZ),
                            planeRotation
                        )
                        
                        // Create a new anchor for this cube
                        val cubeAnchor = arFragment.arSceneView?.session?.createAnchor(cubePose)
                        
                        // Without an anchor the cube is skipped and never enters placedCubes, so a
                        // later save leaves it out.
                        if (cubeAnchor == null) {
                            Log.e(TAG, "Failed to create anchor for cube at offset (${cube.posX}, ${cube.posY}, ${cube.posZ})")
                            return@thenAccept
                        }
                        
                        // Create AnchorNode
                        val cubeAnchorNode = AnchorNode(cubeAnchor)
                        cubeAnchorNode.setParent(arFragment.arSceneView.scene)
                        
                        val cubeNode = Node()
                        cubeNode.setParent(cubeAnchorNode)

                        // Create shape based on database
                        when (cube.shape) {
                        "CUBE" -> {
                            val cubeRenderable = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cubeRenderable
                        }
                        "RECTANGLE_TALL" -> {
                            val rectangle = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE * 2f, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = rectangle
                        }
                        "RECTANGLE_WIDE" -> {
                            val rectangle = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE * 2f, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = rectangle
                        }
                        "CYLINDER_SMALL" -> {
                            val cylinder = ShapeFactory.makeCylinder(
                                CUBE_SIZE * 0.5f,
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cylinder
                        }
                        "CYLINDER_TALL" -> {
                            val cylinder = ShapeFactory.makeCylinder(
                                CUBE_SIZE * 0.5f,
                                CUBE_SIZE * 2f,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cylinder
                        }
                        "PYRAMID" -> {
                            // Create pyramid mesh matching the image
                            val pyramid = ShapeModelLoader.makePyramid(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            pyramid.setParent(cubeNode)
                        }
                        "ROOF" -> {
                            // Create roof mesh matching the image
                            val roof = ShapeModelLoader.makeRoof(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            roof.setParent(cubeNode)
                        }
                        "RAMP" -> {
                            // Create ramp mesh matching the image
                            val ramp = ShapeModelLoader.makeRamp(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            ramp.setParent(cubeNode)
                        }
                        "MIRRORED_RAMP" -> {
                            // Create mirrored ramp mesh matching the image
                            val mirroredRamp = ShapeModelLoader.makeMirroredRamp(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            mirroredRamp.setParent(cubeNode)
                        }
                        "ARCH" -> {
                            // Create arch mesh matching the image
                            val arch = ShapeModelLoader.makeArch(
                                CUBE_SIZE,
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            arch.setParent(cubeNode)
                        }
                        else -> {
                            val cubeRenderable = ShapeFactory.makeCube(
                                Vector3(CUBE_SIZE, CUBE_SIZE, CUBE_SIZE),
                                Vector3(0f, 0f, 0f),
                                material
                            )
                            cubeNode.renderable = cubeRenderable
                        }
                    }

                    // Position the cube so it sits properly on the surface
                    // We're already at the correct world position, so just apply the shape offset
                    val yOffset = when (cube.shape) {
                        "CUBE", "RECTANGLE_WIDE" -> CUBE_SIZE * 0.5f
                        "CYLINDER_SMALL" -> CUBE_SIZE * 0.5f
                        "CYLINDER_TALL", "RECTANGLE_TALL" -> CUBE_SIZE
                        "PYRAMID", "ROOF", "RAMP", "MIRRORED_RAMP" -> CUBE_SIZE * 0.05f
                        else -> CUBE_SIZE * 0.5f
                    }
                    
                    // The four mesh shapes get 0.05 * CUBE_SIZE here, while tap placement gives
                    // them 0. ARCH falls into the else branch with CUBE_SIZE / 2.
                    cubeNode.localPosition = Vector3(0f, yOffset, 0f)
                    
                    // Apply rotation if needed (optional - usually not used)
                    if (cube.rotationX != 0f || cube.rotationY != 0f || cube.rotationZ != 0f) {
                        // Angles are in degrees, per PlacedCube. All-zero rotations are skipped,
                        // so the node keeps its default rotation.
                        val rotation = Quaternion.eulerAngles(
                            Vector3(cube.rotationX, cube.rotationY, cube.rotationZ)
                        )
                        cubeNode.localRotation = rotation
                    }

                    // Add to placed cubes list with world position (for saving purposes)
                    placedCubes.add(PlacedCube(
                        anchorNode = cubeAnchorNode,
                        posX = targetX,
                        posY = targetY,
                        posZ = targetZ,
                        color = cube.color,
                        shape = cube.shape,
                        sizePercentage = cube.sizePercentage,
                        rotationX = cube.rotationX,
                        rotationY = cube.rotationY,
                        rotationZ = cube.rotationZ
                    ))
                    
                    Log.d(TAG, "✓ Cube created! Anchor at ($targetX, $targetY, $targetZ), renderable attached")
                    } // Close thenAccept callback
                    .exceptionally { throwable ->
                        Log.e(TAG, "ERROR creating cube renderable during load: ${throwable.message}", throwable)
                        null
                    }
            } // Close runOnUiThread
            } catch (e: Exception) {
            Log.e(TAG, "EXCEPTION while recreating cube: ${e.message}", e)
        }
    }

    /**
     * Saves a new build under buildName. Requires at least one block and a reference pose, whose
     * translation is passed to insertBuildAndCubes.
     */
    fun saveWorkspace(buildName: String) {
        if (placedCubes.isEmpty()) {
            showToast("No cubes to save! Place some cubes first.")
            return
        }

        if (referenceAnchor == null || referencePose == null) {
            showToast("Reference point lost! Cannot save build.")
            Log.w(TAG, "No reference anchor available for saving")
            return
        }

        lifecycleScope.launch {
            try {
                // Non-null because of the check above: lifecycleScope starts on the main thread,
                // and this read runs before the first suspension.
                val planeCenterTranslation = referencePose!!.translation
                Log.d(TAG, "Saving with reference point: (${planeCenterTranslation[0]}, ${planeCenterTranslation[1]}, ${planeCenterTranslation[2]})")
                
                val newBuildId = withContext(Dispatchers.IO) {
                    insertBuildAndCubes(buildName, planeCenterTranslation)
                }

                // With isNewBuild false and a real id, the next Save press updates this build
                // without asking for a name.
                buildId = newBuildId
                isNewBuild = false // No longer a new build since it's been saved
                showToast("Build '$buildName' saved successfully with ${placedCubes.size} cube(s)!")
                Log.d(TAG, "Workspace saved: $buildName (ID: $newBuildId)")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving workspace: ${e.message}", e)
                showToast("Error saving workspace: ${e.message}")
            }
        }
    }

    /**
     * Reached only from showSaveDialog when isNewBuild is false and buildId is not -1. Same
     * preconditions as saveWorkspace.
     */
    private fun updateExistingBuild() {
        if (placedCubes.isEmpty()) {
            showToast("No cubes to save!")
            return
        }

        if (referenceAnchor == null || referencePose == null) {
            showToast("Reference point lost! Cannot save build.")
            Log.w(TAG, "No reference anchor available for saving")
            return
        }

        lifecycleScope.launch {
            try {
                val planeCenterTranslation = referencePose!!.translation
                Log.d(TAG, "Updating build ID: $buildId with reference point: (${planeCenterTranslation[0]}, ${planeCenterTranslation[1]}, ${planeCenterTranslation[2]})")
                
                withContext(Dispatchers.IO) {
                    updateExistingBuild(planeCenterTranslation)
                }

                showToast("Build saved")
                Log.d(TAG, "Build updated successfully (ID: $buildId)")
            } catch (e: Exception) {
                Log.e(TAG, "Error updating build: ${e.message}", e)
                showToast("Error updating build: ${e.message}")
            }
        }
    }

    fun clearWorkspace() {
        // Delete all placed cubes
        lifecycleScope.launch {
            try {
                // Detaches every anchor, then empties the list. referenceAnchor is kept, so new
                // blocks still measure from the same origin.
                placedCubes.forEach { placedCube ->
                    placedCube.anchorNode.anchor?.detach()
                }
                placedCubes.clear()
                showToast("Workspace cleared!")
                Log.d(TAG, "Workspace cleared")
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing workspace: ${e.message}", e)
                showToast("Error clearing workspace: ${e.message}")
            }
        }
    }

    private fun showSaveDialog() {
        // With a saved build the button saves directly; otherwise it asks for a name first.
        if (!isNewBuild && buildId != -1) {
            // Update existing build
            updateExistingBuild()
        } else {
            // Save new build - ask for name
            val editText = EditText(this).apply {
                hint = "Enter build name"
                val paddingDp = 24
                val density = resources.displayMetrics.density
                // dp to px with +0.5 for rounding: 24 dp at density 2.625 gives 63.5, truncated to
                // 63. The vertical 16 is raw pixels.
                val paddingPixel = (paddingDp * density + 0.5f).toInt()
                setPadding(paddingPixel, 16, paddingPixel, 16)
            }

            AlertDialog.Builder(this).setTitle("Save Build")
                .setMessage("Give your creation a name")
                .setView(editText)
                .setPositiveButton("Save") { _, _ ->
                    val buildName = editText.text.toString().trim()
                    // Validate input
                    if (buildName.isEmpty()) {
                        // The name is trimmed first and must be 1 to 100 characters. An invalid
                        // name closes the dialog with only a toast.
                        showToast("Please enter a build name")
                    } else if (buildName.length > 100) {
                        showToast("Build name is too long (max 100 characters)")
                    } else {
                        saveWorkspace(buildName)
                    }
                }.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    showToast("Save cancelled. Continue building!")
                }.show()
        }
    }

    /**
     * With autoCloseAfterDelay the dialog closes itself after 3 s. It re-shows the grid with the
     * new checkmark after a pick.
     */
    private fun showColorSelectionDialog(autoCloseAfterDelay: Boolean = false) {
        // Create a grid layout to show 5 colors per row (3 rows for 15 colors)
        val gridLayout = android.widget.GridLayout(this).apply {
            // Five columns lay out availableColors in list order, three rows for fifteen entries.
            columnCount = 5
            setPadding(32, 32, 32, 32)
            // Ensure the GridLayout wraps its content properly instead of filling parent
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        // Wrap in FrameLayout for proper height measurement
        val wrapper = android.widget.FrameLayout(this).apply {
            addView(gridLayout)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The ScrollView height is fixed at 80% of the screen height whatever the content.
        val scrollView = ScrollView(this).apply {
            addView(wrapper)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Set height to 80% of screen
                height = (resources.displayMetrics.heightPixels * 0.8).toInt()
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Select Block Color")
            .setView(scrollView)
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        // Add color swatches
        availableColors.forEach { colorOption ->
            val colorView = android.widget.FrameLayout(this).apply {
                // Set fixed size for each color cell
                layoutParams = android.widget.GridLayout.LayoutParams().apply {
                    // Sizes and margins are raw pixels, so swatches look smaller on denser
                    // screens.
                    width = 120 // Fixed width in pixels
                    height = 120 // Fixed height in pixels
                    setMargins(16, 16, 16, 16)
                }
            }

            // Add the color background
            val backgroundView = View(this).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                )
                // parseColor throws on a malformed string, so every hexCode must be a valid colour
                // string.
                setBackgroundColor(android.graphics.Color.parseColor(colorOption.hexCode))
            }
            colorView.addView(backgroundView)

            // Add checkmark if this is the currently selected color
            if (colorOption.hexCode == selectedColorHex) {
                // Matching is by exact string. The default #0000FF is not in availableColors, so
                // no swatch is marked until a colour is picked.
                val checkmark = TextView(this).apply {
                    text = "✓"
                    textSize = 32f
                    setTextColor(android.graphics.Color.WHITE)
                    gravity = Gravity.CENTER
                    layoutParams = android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // Add shadow for better visibility
                    setShadowLayer(4f, 2f, 2f, android.graphics.Color.BLACK)
                }
                colorView.addView(checkmark)
            }

            colorView.setOnClickListener {
                selectedColorHex = colorOption.hexCode
                selectedColorName = colorOption.name
                showToast("Selected color: ${colorOption.name}")
                // Dismiss and reopen so the checkmark moves to the new choice; the reopened dialog
                // closes itself after 3 s.
                dialog.dismiss()
                // After selection, reopen the dialog with autoClose enabled
                showColorSelectionDialog(autoCloseAfterDelay = true)
            }

            gridLayout.addView(colorView)
        }

        dialog.show()

        // If autoCloseAfterDelay is true, close the dialog after a short delay
        if (autoCloseAfterDelay) {
            lifecycleScope.launch {
                delay(3000)
                // isShowing avoids dismissing a dialog the user already closed. lifecycleScope
                // cancels the wait if the activity is destroyed.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    private fun showShapeSelectionDialog(autoCloseAfterDelay: Boolean = false) {
        // Create a grid layout to show 3 shapes per row
        val gridLayout = android.widget.GridLayout(this).apply {
            // Ten shapes in three columns leave a single item on the last row.
            columnCount = 3 // 3 columns for larger images
            setPadding(32, 32, 32, 32)
        }

        // Wrap in FrameLayout for proper height measurement
        val wrapper = android.widget.FrameLayout(this).apply {
            addView(gridLayout)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val scrollView = ScrollView(this).apply {
            addView(wrapper)
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Set height to 80% of screen
                height = (resources.displayMetrics.heightPixels * 0.8).toInt()
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Select Block Shape")
            .setView(scrollView)
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        // Add shape options with images
        availableShapes.forEach { shapeOption ->
            val shapeView = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(16, 16, 16, 16)
                layoutParams = android.widget.GridLayout.LayoutParams().apply {
                    width = 0
                    height = android.widget.GridLayout.LayoutParams.WRAP_CONTENT
                    // Width 0 with weight 1 in columnSpec makes the three columns share the width
                    // equally.
                    columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f)
                    setMargins(8, 8, 8, 8)
                }
            }

            // Add shape image
            val imageView = android.widget.ImageView(this).apply {
                setImageResource(shapeOption.imageResId)
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    200 // Fixed height in pixels
                )
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
                setPadding(8, 8, 8, 8)
            }
            shapeView.addView(imageView)

            // Add checkmark if this is the currently selected shape
            if (shapeOption.id == selectedShape) {
                val checkmark = TextView(this).apply {
                    text = "✓ Selected"
                    textSize = 14f
                    setTextColor(android.graphics.Color.parseColor("#4CAF50"))
                    gravity = Gravity.CENTER
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(4, 8, 4, 4)
                }
                shapeView.addView(checkmark)
            }

            shapeView.setOnClickListener {
                // Same reopen-and-auto-close pattern as the colour dialog.
                selectedShape = shapeOption.id
                selectedShapeName = shapeOption.name
                showToast("Selected shape: ${shapeOption.name}")
                dialog.dismiss()
                // After selection, reopen the dialog with autoClose enabled
                showShapeSelectionDialog(autoCloseAfterDelay = true)
            }

            gridLayout.addView(shapeView)
        }

        dialog.show()

        // If autoCloseAfterDelay is true, close the dialog after a short delay
        if (autoCloseAfterDelay) {
            lifecycleScope.launch {
                delay(3000)
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * If mode_toggle is absent from the layout, no listener is set and the mode stays CREATE.
     */
    private fun setupModeToggle() {
        val modeToggleContainer = findViewById<android.widget.FrameLayout>(R.id.mode_toggle)
        val toggleIndicator = modeToggleContainer?.findViewById<View>(R.id.toggle_indicator)
        val textCreate = modeToggleContainer?.findViewById<TextView>(R.id.text_create)
        val textDelete = modeToggleContainer?.findViewById<TextView>(R.id.text_delete)
        
        modeToggleContainer?.setOnClickListener {
            if (currentMode == "CREATE") {
                // Switch to DELETE mode
                currentMode = "DELETE"
                currentModeName = "Delete"
                
                // Animate the indicator to the right
                val indicatorWidth = toggleIndicator?.width ?: 90
                // Slides the indicator by its own width, so the Delete half must begin exactly
                // that far right. 90 px is used only when the indicator view is absent.
                val animator = ObjectAnimator.ofFloat(toggleIndicator, "translationX", indicatorWidth.toFloat())
                animator.duration = 200
                animator.start()
                
                // Switch indicator to the delete background
                toggleIndicator?.setBackgroundResource(R.drawable.mode_toggle_indicator_delete)
                
                // Update text colors
                textCreate?.setTextColor(android.graphics.Color.parseColor("#757575"))
                textDelete?.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                
                showToast("Mode: Delete - Tap blocks to remove them")
            } else {
                // Switch to CREATE mode
                currentMode = "CREATE"
                currentModeName = "Create"
                
                // Animate the indicator to the left
                val animator = ObjectAnimator.ofFloat(toggleIndicator, "translationX", 0f)
                animator.duration = 200
                animator.start()
                
                // Switch indicator to the create background
                toggleIndicator?.setBackgroundResource(R.drawable.mode_toggle_indicator_create)
                
                // Update text colors
                textCreate?.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                textDelete?.setTextColor(android.graphics.Color.parseColor("#757575"))
                
                showToast("Mode: Create - Tap to place blocks")
            }
        }
    }
    
    private var cubeJustDeleted = false // Flag to prevent delete on plane tap after cube delete
    
    /**
     * Detaches the ARCore anchor, removes the node from the scene, then drops the entry. remove
     * uses data-class equality, which includes anchorNode, so only this entry goes. Blocks stacked
     * above keep their stored posY.
     */
    private fun deleteCube(cube: PlacedCube) {
        // Remove from scene
        cube.anchorNode.anchor?.detach()
        cube.anchorNode.setParent(null)
        
        // Remove from list
        placedCubes.remove(cube)
        
        Log.d(TAG, "Deleted cube at (${cube.posX}, ${cube.posY}, ${cube.posZ})")
        showToast("Block deleted")
    }

    /**
     * Positions are world coordinates in this session. Entries with X and Z within 1 mm form one
     * column. Equality includes anchorNode, so two entries at the same spot stay distinct.
     */
    data class PlacedCube(
        val anchorNode: AnchorNode,
        val posX: Float, // World X position
        val posY: Float, // Height (not snapped to grid)
        val posZ: Float, // World Z position
        val color: String = "BLUE", // Color as HEX code (e.g., "#FF0000")
        val shape: String = "CUBE", // Shape type (CUBE, RECTANGLE_TALL, etc.)
        val sizePercentage: Float = 100f, // Size percentage (100% = full size)
        val rotationX: Float = 0f, // Euler angle rotation around X axis (degrees)
        val rotationY: Float = 0f, // Euler angle rotation around Y axis (degrees)
        val rotationZ: Float = 0f  // Euler angle rotation around Z axis (degrees)
    )

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        /**
         * Only the camera request is handled. grantResults[0] belongs to the single CAMERA
         * permission requested.
         */
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted, now try to enable ARCore session
                arFragment.arSceneView.post {
                    maybeEnableArSession()
                    // onViewCreated loads only when permission was already granted, so load here
                    if (!isNewBuild && buildId != -1) loadBuild(buildId)
                }
            } else {
                // User denied the permission
                showToast("Camera permission is required for AR to work.")
                finish() // Close activity if permission is denied
            }
        }
    }

    /**
     * No-op once configured or while finishing. Missing permission triggers a request and returns,
     * and onRequestPermissionsResult retries.
     */
    private fun maybeEnableArSession() {
        // Only proceed if AR session hasn't been configured yet and activity is active
        if (isArSessionConfigured || isFinishing || isDestroyed) {
            return
        }

        // Check if camera permission is granted before proceeding
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request camera permission if not already granted
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE
            )
            return
        }

        try {
            // With true, ARCore may start its install flow and return INSTALL_REQUESTED. A later
            // call with false returns INSTALLED or throws.
            val availability = ArCoreApk.getInstance().requestInstall(
                this, userRequestedInstall
            ) // `this` is activity context

            when (availability) {
                ArCoreApk.InstallStatus.INSTALLED -> {
                    // ARCore is installed and compatible, now configure the session
                    arFragment.arSceneView.post {
                        configureArSession()
                        // Note: loadBuild() is called in the initialization block, not here
                    }
                }

                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    // Installation was requested. We can't assume it's done,
                    // so we will check again on the next onResume.
                    userRequestedInstall = false // Prevent repeated installation prompts
                    // userRequestedInstall is now false, so the onResume retry does not prompt a
                    // second time.
                    showToast("ARCore installation requested. Please follow the prompts to install/update.")
                    // No further action here, wait for the user to return to the app
                }
            }
        } catch (e: UnavailableUserDeclinedInstallationException) {
            showToast("ARCore installation declined. AR features will not be available.")
            finish()
        } catch (e: UnavailableArcoreNotInstalledException) {
            showToast("ARCore is not installed. Please install it from Google Play.")
            finish()
        } catch (e: UnavailableDeviceNotCompatibleException) {
            showToast("This device does not support ARCore. Please use an ARCore-compatible device.")
            finish()
        } catch (e: UnavailableSdkTooOldException) {
            showToast("ARCore SDK is too old. Please update your app to the latest version.")
            finish()
        } catch (e: UnavailableApkTooOldException) {
            showToast("Google Play Services for AR is too old. Please update it from Google Play.")
            finish()
        } catch (e: Exception) {
            // Every other failure also finishes the activity, since placement needs a configured
            // session.
            Log.e(TAG, "Exception during ARCore availability check: ${e.message}", e)
            showToast("Failed to check ARCore availability: ${e.message}. Please restart the app.")
            finish()
        }
    }

    /**
     * isArSessionConfigured is set only after configure succeeds. A failure finishes the activity
     * rather than retrying.
     */
    private fun configureArSession() {
        // Double-check activity state and AR session initialization
        if (isFinishing || isDestroyed || isArSessionConfigured) {
            Log.w(
                TAG,
                "Skipping AR session configuration due to activity state or already configured."
            )
            return
        }

        val arSceneView = arFragment.arSceneView
        if (arSceneView == null) {
            Log.e(TAG, "AR Scene View is null. Cannot configure session.")
            showToast("Failed to initialize AR view. Please restart app.")
            finish()
            return
        }

        try {
            // Ensure the AR session exists before configuring it
            if (arSceneView.session == null) {
                // A Session is created here only when ArFragment has not supplied one.
                arSceneView.session = Session(this)
                Log.w(
                    TAG,
                    "AR Session was null in configureArSession, created a new one."
                )
            }

            val session = arSceneView.session

            val config = Config(session).apply {
                // Horizontal finding is all the tap listener uses, and it keeps only upward-facing
                // planes.
                planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                lightEstimationMode = Config.LightEstimationMode.DISABLED
            }
            session?.configure(config)
            isArSessionConfigured = true
            Log.d(
                TAG, "AR Session configured successfully with light estimation mode: ${
                    config.lightEstimationMode
                }"
            )

            // Update status based on current tracking state
            val cameraTracking = arSceneView.arFrame?.camera?.trackingState ?: TrackingState.PAUSED
            // Before the first frame arFrame is null, so the status starts with the PAUSED
            // message.
            updateTrackingStatus(cameraTracking, false)

            // Reset the installation request flag after successful session setup
            userRequestedInstall = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to configure AR session: ${e.message}", e)
            showToast("Failed to configure AR session: ${e.message}. Please ensure ARCore is supported and updated.")
            finish() // Close activity if session configuration fails
        }
    }

    private fun updateTrackingStatus(
        cameraState: TrackingState,
        isPlaneTrackingActive: Boolean,
    ) {
        val statusText = when (cameraState) {
            TrackingState.TRACKING -> if (isPlaneTrackingActive) {
                "Surface detected! Tap on a highlighted area to place an object."
            } else {
                "Scanning for flat surfaces... Slowly move your device around. A red grid will appear once a surface is detected."
            }

            TrackingState.PAUSED -> "AR is paused. Move your device slowly to resume tracking."
            TrackingState.STOPPED -> "AR tracking stopped. Please restart the app."
            else -> "Initializing AR. Please wait..."
        }
        // Called from the scene update listener on every frame and once after configuration.
        trackingStatusText.text = statusText
    }

    private fun showToast(message: String) {
        // Cancelling first makes each message replace the current one instead of queuing behind
        // it.
        currentToast?.cancel() // Cancel any existing toast
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 200)
            show()
        }
    }

    // Store the plane rotation for grid-aligned placement
    private var planeRotation: FloatArray? = null
    /**
     * Set together with referenceAnchor on first placement or on load. While null, saving and
     * stacking are refused.
     */
    private var referencePose: Pose? = null // Store the reference pose for coordinate system

    // Helper function to convert hit pose to grid coordinates RELATIVE to plane center
    private fun convertPoseToGridCoordinates(hitPose: Pose, plane: Plane): Triple<Int, Int, Pose> {
        // Use the plane's center as the origin for our grid system
        val planeCenterPose = plane.centerPose
        // Snaps a hit to the centre of a GRID_SQUARE_SIZE cell, measured from the plane's centre
        // at the time of the tap. ARCore may move centerPose as a plane grows, so the same world
        // point can snap to a different cell later. Once planeRotation is stored, it overrides
        // this plane's own rotation.
        val planeRotation = this.planeRotation ?: planeCenterPose.rotationQuaternion

        // Calculate the position of the hit point RELATIVE to the plane's center point.
        val hitPoseTranslation = hitPose.translation
        val planeCenterTranslation = planeCenterPose.translation

        val relativeX = hitPoseTranslation[0] - planeCenterTranslation[0]
        val relativeZ = hitPoseTranslation[2] - planeCenterTranslation[2]
        val relativeY = hitPoseTranslation[1] - planeCenterTranslation[1]

        // Find the grid cell (0.05 meters = 5cm) containing the hit point
        val gridX = floor(relativeX / GRID_SQUARE_SIZE).toInt()
        // floor keeps cells contiguous across the centre. relativeX 0.12 gives cell 2 with centre
        // 0.125. relativeX -0.01 gives cell -1 with centre -0.025, where truncation would give
        // cell 0.
        val gridZ = floor(relativeZ / GRID_SQUARE_SIZE).toInt()

        // The snapped position is the cell center, relative to the plane's center
        val snappedRelativeX = gridX * GRID_SQUARE_SIZE + GRID_SQUARE_SIZE / 2f
        val snappedRelativeZ = gridZ * GRID_SQUARE_SIZE + GRID_SQUARE_SIZE / 2f

        // Convert the snapped, relative position back to an absolute world position
        val snappedAbsoluteX = planeCenterTranslation[0] + snappedRelativeX
        val snappedAbsoluteZ = planeCenterTranslation[2] + snappedRelativeZ
        // Y stays at the hit's own height, centre Y plus relativeY, so snapping moves the point
        // only in X and Z.
        val snappedAbsoluteY = planeCenterTranslation[1] + relativeY

        // Create the snapped pose with plane's rotation to ensure grid alignment
        val snappedPose = Pose(
            floatArrayOf(snappedAbsoluteX, snappedAbsoluteY, snappedAbsoluteZ),
            planeRotation
        )

        // gridX and gridZ are cell numbers relative to the plane centre, not world units.
        return Triple(gridX, gridZ, snappedPose)
    }

    // Find the closest ground-level block whose center lies in the assist zone around the tap
    private fun findNearestBlockInAssistZone(tapX: Float, tapZ: Float): PlacedCube? {
        // Returns the closest ground-level block whose centre lies between DIRECT_TAP_THRESHOLD
        // (0.0194 m) and PLACEMENT_ASSIST_ZONE (0.0291 m) from the tap, both bounds exclusive.
        // Nearer taps count as direct taps. Returns null when none qualify or the list is empty.
        var nearestBlock: PlacedCube? = null
        var minDistance = Float.MAX_VALUE
        
        placedCubes.forEach { cube ->
            // Block must be at ground level (not stacked), i.e. below 1.5 cube heights
            val isGroundLevel = cube.posY < (referencePose?.ty() ?: 0f) + CUBE_SIZE * 1.5f
            
            // Ground level means posY below reference Y + 1.5 * CUBE_SIZE, so only the bottom
            // layer qualifies. Without a referencePose the threshold is measured
            // from y = 0.
            if (isGroundLevel) {
                // Calculate horizontal distance
                val dx = abs(cube.posX - tapX)
                val dz = abs(cube.posZ - tapZ)
                // Horizontal distance only; height plays no part.
                val distance = sqrt(dx * dx + dz * dz)
                
                // Check if within assist zone
                if (distance < PLACEMENT_ASSIST_ZONE) {
                    // Exclude blocks where tap is close to center (direct tap zone)
                    if (distance > DIRECT_TAP_THRESHOLD && distance < minDistance) {
                        minDistance = distance
                        nearestBlock = cube
                    }
                }
            }
        }
        
        return nearestBlock
    }
    
    /**
     * Steps one GRID_SQUARE_SIZE from the block centre along the axis the tap is further off. A
     * tie goes to the Z branch, where dz == 0 picks -Z. Example: block (0, 0) and tap (0.02,
     * -0.01) give (0.05, 0). The 0.05 m step against 0.0485437 m blocks leaves about 1.5 mm
     * between neighbours.
     */
    private fun calculateAdjacentPosition(tapX: Float, tapZ: Float, blockX: Float, blockZ: Float): Pair<Float, Float> {
        // Calculate direction from block center to tap point
        val dx = tapX - blockX
        val dz = tapZ - blockZ
        
        // Determine if we should place East/West (sideways) or North/South (front/back)
        // Choose the axis with larger absolute offset from center
        val absDx = abs(dx)
        val absDz = abs(dz)
        
        val targetX: Float
        val targetZ: Float
        
        if (absDx > absDz) {
            // Place horizontally (East or West)
            targetX = blockX + if (dx > 0) GRID_SQUARE_SIZE else -GRID_SQUARE_SIZE
            targetZ = blockZ
            Log.d(TAG, "Placing ${if (dx > 0) "east" else "west"} of block at ($blockX, $blockZ) -> ($targetX, $targetZ)")
        } else {
            // Place vertically (North or South in view space, front or back)
            targetX = blockX
            targetZ = blockZ + if (dz > 0) GRID_SQUARE_SIZE else -GRID_SQUARE_SIZE
            Log.d(TAG, "Placing ${if (dz > 0) "north" else "south"} of block at ($blockX, $blockZ) -> ($targetX, $targetZ)")
        }
        
        return Pair(targetX, targetZ)
    }

    override fun onResume() {
        super.onResume()
        // Guards an onResume before arFragment is set. Retrying here covers the return from the
        // ARCore install flow. Without the camera the view-created request is still pending, and a
        // second request would be answered at once with empty results, read as a denial.
        if (::arFragment.isInitialized && arFragment.arSceneView != null) {
            arFragment.arSceneView.post {
                if (!isArSessionConfigured && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    maybeEnableArSession()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        currentToast?.cancel() // Cancel any toasts to prevent them from showing after activity is not visible
    }

    override fun onDestroy() {
        super.onDestroy()
        currentToast?.cancel() // Clean up any pending toasts
    }
}

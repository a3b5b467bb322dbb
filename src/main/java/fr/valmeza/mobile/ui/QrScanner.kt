package fr.valmeza.mobile.ui

import android.Manifest
import android.content.pm.PackageManager
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

// Aperçu caméra qui lit les QR codes ValmeZa centrés dans le cadre et les transmet à onScanned.
@Composable
fun QrScanner(modifier: Modifier = Modifier, onScanned: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Read once when first composed; after that, only the permission launcher's result changes it.
    var permissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A grant flips permissionGranted, which recomposes past the early return and starts the
    // camera branch.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionGranted = it
    }
    // Keyed on Unit, so the automatic request runs only on the first composition; later attempts
    // come from the button.
    LaunchedEffect(Unit) { if (!permissionGranted) permission.launch(Manifest.permission.CAMERA) }

    if (!permissionGranted) {
        Column(
            modifier = modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("L’accès à la caméra est nécessaire pour scanner une étiquette.")
            Button(onClick = { permission.launch(Manifest.permission.CAMERA) }, modifier = Modifier.padding(top = 16.dp)) {
                Text("Autoriser la caméra")
            }
        }
        // Returning here means the executor, scanner and camera binding below are only created
        // once permission exists.
        return
    }

    // A single thread keeps frames analysed one after another; it is shut down in the dispose
    // block below.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // ML Kit callbacks and the provider listener run here, so every Compose state write happens on
    // the main thread.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Shared by the analyzer thread and main-thread callbacks; once true it is never reset here,
    // so scanning stops for good.
    val handled = remember { AtomicBoolean(false) }
    val defaultStatus = "Placez le QR code dans le cadre"
    var status by remember { mutableStateOf(defaultStatus) }
    var statusIsError by remember { mutableStateOf(false) }
    var statusVisible by remember { mutableStateOf(true) }
    // Each new warning increments this, and that restarts the timed effect below.
    var warningEpoch by remember { mutableStateOf(0) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var torchEnabled by remember { mutableStateOf(false) }
    // Linear zoom in 0..1, written by both pinch and slider so the two controls stay in step.
    var zoomRatio by remember { mutableStateOf(0f) }
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    // Runs when the composable leaves the composition, releasing the ML Kit client and stopping
    // the analysis thread.
    DisposableEffect(Unit) { QrScannerDisposable(scanner, analysisExecutor) }

    // Because the effect is keyed on warningEpoch, a newer warning cancels the pending delays of
    // the older one.
    LaunchedEffect(warningEpoch) {
        if (warningEpoch == 0) return@LaunchedEffect
        val currentEpoch = warningEpoch
        delay(2_800)
        // Example: a warning sets epoch 1, and a second one 1 s later sets epoch 2; the first run
        // is cancelled, and the banner clears 2.8 s after the second. A successful scan also keeps
        // its banner.
        if (warningEpoch != currentEpoch || handled.get()) return@LaunchedEffect
        statusVisible = false
        // The 280 ms wait outlasts the 260 ms exit animation, so the text swaps only after the
        // banner has faded out.
        delay(280)
        if (warningEpoch == currentEpoch) {
            status = defaultStatus
            statusIsError = false
            statusVisible = true
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { viewContext ->
                PreviewView(viewContext).also { preview ->
                    val providerFuture = ProcessCameraProvider.getInstance(viewContext)
                    providerFuture.addListener({
                        val provider = providerFuture.get()
                        val previewUseCase = Preview.Builder().build().also {
                            it.surfaceProvider = preview.surfaceProvider
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while one is still being
                        // analysed, instead of queueing them.
                        val analysisUseCase = ImageAnalysis.Builder()
                            .setTargetResolution(Size(1920, 1080))
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysisUseCase.setAnalyzer(analysisExecutor) { image ->
                            val media = image.image
                            // A frame must always be closed, or CameraX delivers no further frames
                            // to the analyzer.
                            if (media == null || handled.get()) {
                                image.close()
                                return@setAnalyzer
                            }
                            // Passing the rotation lets ML Kit read the frame upright, so bounding
                            // boxes are in upright coordinates.
                            val input = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
                            scanner.process(input)
                                .addOnSuccessListener(mainExecutor) { barcodes ->
                                    val degrees = image.imageInfo.rotationDegrees
                                    // For 90° or 270° the buffer's sides are swapped. Example: a
                                    // 1920×1080 buffer at 90° is checked as 1080 wide and 1920
                                    // tall.
                                    val oriented = degrees % 180 == 0
                                    val width = if (oriented) image.width else image.height
                                    val height = if (oriented) image.height else image.width
                                    // Codes without a bounding box are dropped, since the let
                                    // yields null and null is not equal to true.
                                    val centered = barcodes.filter { code ->
                                        code.boundingBox?.let {
                                            isBarcodeCentered(
                                                leftBound = it.left,
                                                topBound = it.top,
                                                rightBound = it.right,
                                                bottomBound = it.bottom,
                                                imageWidth = width,
                                                imageHeight = height,
                                            )
                                        } == true
                                    }
                                    val value = centered
                                        .mapNotNull { it.rawValue }
                                        .firstOrNull { it.trim().startsWith("valmeza://", ignoreCase = true) }
                                    // compareAndSet lets only the first matching result through,
                                    // even when several in-flight frames match.
                                    if (value != null && handled.compareAndSet(false, true)) {
                                        status = "QR ValmeZa détecté…"
                                        statusIsError = false
                                        statusVisible = true
                                        onScanned(value)
                                    } else if (centered.isNotEmpty() && !statusIsError) {
                                        // Les codes hors du cadre sont ignorés ; seul un QR centré
                                        // mais étranger à ValmeZa déclenche un avertissement.
                                        status = "Ce QR code n’est pas une étiquette ValmeZa"
                                        statusIsError = true
                                        statusVisible = true
                                        warningEpoch += 1
                                    }
                                }
                                .addOnFailureListener(mainExecutor) {
                                    // A failure only raises a warning when no error is already
                                    // shown, which avoids a warning per frame.
                                    if (!statusIsError) {
                                        status = "Analyse momentanément impossible"
                                        statusIsError = true
                                        statusVisible = true
                                        warningEpoch += 1
                                    }
                                }
                                .addOnCompleteListener { image.close() }
                        }
                        // Removes whatever this provider had bound before, so only the preview and
                        // analysis use cases end up attached.
                        provider.unbindAll()
                        // Storing the camera in state recomposes the screen, which shows the torch
                        // button and restarts the pinch handler keyed on it.
                        camera = provider.bindToLifecycle(
                            owner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            previewUseCase,
                            analysisUseCase,
                        )
                    }, mainExecutor)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Le pinch pilote le zoom linéaire de la caméra.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(camera) {
                    // Keyed on camera, so the gesture handler restarts once binding completes.
                    detectTransformGestures { _, _, zoomChange, _ ->
                        if (zoomChange != 1f) {
                            // Example: at 0.4, a pinch factor of 1.1 gives 0.465.
                            zoomRatio = adjustLinearZoom(
                                current = zoomRatio,
                                gestureFactor = zoomChange,
                            )
                            // Before binding completes, camera is null and only the stored ratio
                            // changes.
                            camera?.cameraControl?.setLinearZoom(zoomRatio)
                        }
                    }
                },
        )

        // Drawn above the preview and gesture layer, so the frame shows but its own input handling
        // is not involved.
        ScannerFrame(Modifier.fillMaxSize())

        AnimatedVisibility(
            visible = statusVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 20.dp, start = 64.dp, end = 64.dp),
            enter = fadeIn(tween(220)) + slideInVertically(tween(220)) { -it / 2 },
            exit = fadeOut(tween(260)) + slideOutVertically(tween(260)) { -it / 2 },
        ) {
            // The background colour follows statusIsError: red-tinted for warnings, translucent
            // black otherwise.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (statusIsError) Color(0xFF9D2922).copy(alpha = 0.9f) else Color.Black.copy(alpha = 0.62f),
                tonalElevation = 4.dp,
            ) {
                Text(
                    text = status,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 11.dp),
                    color = Color.White,
                )
            }
        }

        // Hidden until a camera is bound, and hidden for good on devices without a flash unit.
        if (camera?.cameraInfo?.hasFlashUnit() == true) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(14.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.46f),
            ) {
                IconButton(
                    onClick = {
                        torchEnabled = !torchEnabled
                        camera?.cameraControl?.enableTorch(torchEnabled)
                    },
                    modifier = Modifier.semantics {
                        // The description names the action a tap will perform, not the current
                        // state.
                        contentDescription = if (torchEnabled) "Éteindre la lampe" else "Allumer la lampe"
                    },
                ) {
                    TorchGlyph(torchEnabled)
                }
            }
        }

        // Curseur de zoom linéaire en bas de l'écran.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(0.84f)
                .padding(bottom = 18.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.Black.copy(alpha = 0.36f),
            tonalElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("−", color = Color.White)
                // Slider's default range of 0..1 matches the linear zoom range, so the value
                // passes through unchanged.
                Slider(
                    value = zoomRatio,
                    onValueChange = {
                        zoomRatio = it
                        camera?.cameraControl?.setLinearZoom(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
                Text("+", color = Color.White)
            }
        }
    }
}

/**
 * Draws four open corner marks, centred and sized at 72% of the available width but capped at 360
 * dp. The 0.72 factor matches isBarcodeCentered's default fraction, though that one applies to the
 * image's shorter side.
 */
@Composable
private fun ScannerFrame(modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier = modifier) {
        val frameSize = minOf(maxWidth * 0.72f, 360.dp)
        Canvas(modifier = Modifier.size(frameSize).align(Alignment.Center)) {
            val cornerLength = 44.dp.toPx()
            val stroke = 5.dp.toPx()
            val radius = 24.dp.toPx()
            val color = Color.White
            // Coins du cadre de visée, tracés trait par trait.
            drawLine(color, Offset(0f, cornerLength), Offset(0f, radius), stroke, StrokeCap.Round)
            drawLine(color, Offset(radius, 0f), Offset(cornerLength, 0f), stroke, StrokeCap.Round)
            drawLine(
                color,
                Offset(size.width, cornerLength),
                Offset(size.width, radius),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width - radius, 0f),
                Offset(size.width - cornerLength, 0f),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(0f, size.height - cornerLength),
                Offset(0f, size.height - radius),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(radius, size.height),
                Offset(cornerLength, size.height),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width, size.height - cornerLength),
                Offset(size.width, size.height - radius),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                color,
                Offset(size.width - radius, size.height),
                Offset(size.width - cornerLength, size.height),
                stroke,
                StrokeCap.Round,
            )
        }
    }
}

// Vérifie que le centre du code tombe dans le carré central de l'image, dont le côté vaut
// la plus petite dimension multipliée par fraction.
internal fun isBarcodeCentered(
    leftBound: Int,
    topBound: Int,
    rightBound: Int,
    bottomBound: Int,
    imageWidth: Int,
    imageHeight: Int,
    fraction: Float = 0.72f,
): Boolean {
    // Empty images and zero-area or inverted boxes count as not centred.
    if (imageWidth <= 0 || imageHeight <= 0 || rightBound <= leftBound || bottomBound <= topBound) return false
    // Example: a 1080×1920 image gives side 777.6, so frameLeft is 151.2 and frameTop is 571.2.
    val side = minOf(imageWidth, imageHeight) * fraction
    val frameLeft = (imageWidth - side) / 2f
    val frameTop = (imageHeight - side) / 2f
    // Only the box centre is tested, so a large code can stick out of the square and still pass.
    val centerX = (leftBound + rightBound) / 2f
    val centerY = (topBound + bottomBound) / 2f
    // Example: a box of 400..700 × 800..1100 has centre (550, 950), which lies within 151.2..928.8
    // × 571.2..1348.8, so the result is true. The range bounds are inclusive.
    return centerX in frameLeft..(frameLeft + side) &&
        centerY in frameTop..(frameTop + side)
}

// CameraX attend une valeur linéaire dans 0..1 ; le facteur du pinch la décale proportionnellement.
internal fun adjustLinearZoom(current: Float, gestureFactor: Float): Float {
    // NaN, infinite, zero or negative factors leave the zoom unchanged apart from clamping.
    if (!gestureFactor.isFinite() || gestureFactor <= 0f) return current.coerceIn(0f, 1f)
    // A factor's distance from 1 is scaled by 0.65. Example: 0.4 with a factor of 0.5 gives 0.075,
    // while 0.4 with a factor of 3 gives 1.7, which is clamped to 1.
    return (current + (gestureFactor - 1f) * 0.65f).coerceIn(0f, 1f)
}

/**
 * Draws the torch icon on a 25 dp canvas using coordinates given as fractions of the canvas size:
 * the same body in both states, with light rays when on and a slash when off.
 */
@Composable
private fun TorchGlyph(enabled: Boolean) {
    val ink = if (enabled) Color(0xFFFFD000) else Color.White
    Canvas(modifier = Modifier.size(25.dp)) {
        val stroke = 2.2.dp.toPx()
        val strokeStyle = Stroke(stroke)
        // Lampe dessinée : rayons si allumée, barre oblique si éteinte.
        drawRoundRect(
            color = ink,
            topLeft = Offset(size.width * 0.35f, size.height * 0.43f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.30f, size.height * 0.38f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.width * 0.07f),
            style = strokeStyle,
        )
        // This line, the next and the horizontal one after them form the lamp head, widening from
        // the body's top at 0.43 up to 0.27.
        drawLine(ink, Offset(size.width * 0.39f, size.height * 0.43f), Offset(size.width * 0.31f, size.height * 0.27f), stroke, StrokeCap.Round)
        drawLine(ink, Offset(size.width * 0.61f, size.height * 0.43f), Offset(size.width * 0.69f, size.height * 0.27f), stroke, StrokeCap.Round)
        drawLine(ink, Offset(size.width * 0.31f, size.height * 0.27f), Offset(size.width * 0.69f, size.height * 0.27f), stroke, StrokeCap.Round)
        if (enabled) {
            // Three rays above the head: one vertical at the centre and two splayed outward.
            drawLine(ink, Offset(size.width * 0.50f, size.height * 0.20f), Offset(size.width * 0.50f, size.height * 0.04f), stroke, StrokeCap.Round)
            drawLine(ink, Offset(size.width * 0.25f, size.height * 0.23f), Offset(size.width * 0.15f, size.height * 0.10f), stroke, StrokeCap.Round)
            drawLine(ink, Offset(size.width * 0.75f, size.height * 0.23f), Offset(size.width * 0.85f, size.height * 0.10f), stroke, StrokeCap.Round)
        } else {
            // The slash runs corner to corner in a colour of its own, independent of ink.
            drawLine(Color(0xFFFF6B5E), Offset(size.width * 0.16f, size.height * 0.13f), Offset(size.width * 0.84f, size.height * 0.87f), stroke, StrokeCap.Round)
        }
    }
}

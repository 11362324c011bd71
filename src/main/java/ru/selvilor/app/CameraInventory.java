/*
 * Builds a JSON array string that describes the device cameras, one object per camera with its id,
 * facing, a score and a display label. Without the CAMERA permission it returns an empty array.
 * For each camera it computes the horizontal field of view from each focal length and the sensor
 * width, and keeps the angle nearest 65 degrees. That angle chooses the rear-camera label and sets
 * the score.
 */
package ru.selvilor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import org.json.JSONArray;
import org.json.JSONObject;

final class CameraInventory {

    private CameraInventory() {
    }

    static String read(Context c) {
        JSONArray out = new JSONArray();
        if (c.checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return out.toString();
        try {
            CameraManager cm = c.getSystemService(CameraManager.class);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch;
                try {
                    ch = cm.getCameraCharacteristics(id);
                } catch (Exception e) {
                    // A camera whose characteristics cannot be read is left out.
                    continue;
                }
                Integer facingValue = ch.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no lens facing is skipped entirely.
                if (facingValue == null) continue;

                int facing = facingValue;
                // Any facing other than back, including external lenses, is treated as
                // front-facing in the label and the facing value.
                boolean back = facing == CameraCharacteristics.LENS_FACING_BACK;
                float focal[] = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                SizeF physical = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                // Pick the focal length whose horizontal field of view is closest to 65 degrees.
                double fov = 65.0;
                // fov starts at 65, so a camera with no usable focal or sensor data gets a score
                // of 0 in the output.
                double score = 999.0;
                if (focal != null && focal.length > 0 && physical != null) {
                    for (float f : focal) {
                        // The negated test also skips zero and NaN, so the division below stays
                        // finite.
                        if (!(f > 0)) continue;
                        // Angle is 2·atan(width / 2f) in degrees. For a 6.4 mm wide sensor and a
                        // 4.0 mm focal length, 6.4/8 = 0.8, atan gives 38.66°, so fov ≈ 77.3° and
                        // the score is 12.3.
                        double currentFov = Math.toDegrees(
                                2.0 * Math.atan(physical.getWidth() / (2.0f * f)));
                        double currentScore = Math.abs(currentFov - 65.0);
                        if (currentScore < score) {
                            score = currentScore;
                            fov = currentFov;
                        }
                    }
                }

                String label;
                if (!back) {
                    label = "Фронтальная";
                } else if (focal == null || focal.length == 0 || physical == null) {
                    label = "Задняя · объектив";
                } else if (fov > 85) {
                    label = "Задняя · широкоугольная";
                } else if (fov < 45) {
                    label = "Задняя · телефото";
                } else {
                    label = "Задняя · основная";
                }

                JSONObject o = new JSONObject()
                        .put("id", id)
                        .put("facing", back ? "environment" : "user")
                        .put("score", Math.abs(fov - 65.0))
                        .put("label", label + " · " + id);
                out.put(o);
            }
        } catch (Exception ignored) {
        }
        // An exception outside the per-camera read stops the scan, but the cameras collected so
        // far are still returned.
        return out.toString();
    }
}

package unnamed;

public enum CameraKey {
	CAMERA_ACTIVE_CAMERA, CAMERA__FACING, CAMERA_NUMBER_OF_CAMERAS
}

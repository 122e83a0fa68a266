/*
 * Keys for values read through Preferences, such as the record folder and the server ports.
 */
package unnamed;

public enum SettingKey {
	RTSP_RECORD_FOLDER,
	RTSP_ENABLE_RECORDING,
	RTSP_SERVER_PORT,
	HTTP_SERVER_PORT,
	RTSP_PARAMETER_SETS
}

/*
 * Runs the live streaming back end on demand and reacts to the capture service's messages.
 * startServers builds the pieces once, under a lock on this: an OutputControl, an optional
 * CircularRecorder, an RtspServer and an HttpPlaylistServer. release tears them down and nulls
 * them so they can be built again. start either posts START and waits on the OutputControl monitor
 * until notifyStreaming or a timeout, or, when an activity is live, sends START_STRIMING.
 * handleMessage keeps the activity reference that start consults.
 */
package unnamed;

public class NetworkManager implements NetworkModule {

	private Logger env;

	private OutputControl outputControl = null;

	private RtspServer rtspServer = null;
	private HttpPlaylistServer playlistServer = null;

	private Logger activity = null;

	/**
	 * Stays null when the RTSP_ENABLE_RECORDING preference is false (it defaults to true), so
	 * getRecorder callers must check for null.
	 */
	private CircularRecorder recorder = null;

	@Override
	public CaptureSource createCapture(Logger env) {
		// The env argument is not used; the servers use the one stored by init, so init must run
		// first.
		if (outputControl == null)
			startServers();
		return outputControl;
	}

	public OutputControl getOutputControl() {
		return outputControl;
	}

	public CircularRecorder getRecorder() {
		return recorder;
	}

	@Override
	public void release() {
		try {
			// Each field is nulled after it is closed, so a second release does nothing and
			// startServers' null check lets a later call rebuild everything.
			synchronized (this) {
				if (recorder != null) {
					recorder.close();
					recorder = null;
				}
				if (rtspServer != null) {
					rtspServer.close();
					rtspServer = null;
				}

				if (playlistServer != null) {
					playlistServer.stop();
					playlistServer = null;
				}

				if (outputControl != null) {
					outputControl.stop();
					outputControl = null;
				}
			}

		} catch (Exception e) {
			env.logWarning("NetworkManager", "close", e);
		}
	}

	public void start(boolean force) {
		// A forced start, or one with no live activity, posts START and then blocks for up to 10 s
		// until notifyStreaming wakes the same monitor. Otherwise it sends UI state 1 followed by
		// START_STRIMING.
		if (activity == null || !activity.isActive() || force) {
			env.postMessage("NetworkManager", CaptureService.ServiceAction.START);
			try {
				if (outputControl != null)
					synchronized (outputControl) {
						outputControl.wait(10000);
					}
			} catch (Exception e) {}
		} else {
			env.sendMessage("NetworkManager", CaptureService.ServiceAction.SEND_UI_STATE, 1);
			env.sendMessage("NetworkManager", CaptureService.ServiceAction.START_STRIMING);
		}
	}
	
	@Override
	public boolean isReady() {
		return outputControl != null;
	}

	@Override
	public boolean handleMessage(String id, Object msg, Object[] args) {

		if (msg instanceof SystemMessage) {

			switch ((SystemMessage)msg) {			
				case MSG_DEF_FATAL_ERROR:
				case MSG_DEF_CRITICAL_ERROR:
					this.release();
					break;
				default:
					break;
			}

		} else
			switch ((CaptureService.ServiceAction)msg) {

				case ACTIVITY_START:
					activity = (Logger)args[0];
					break;
				case START:
					// START builds servers here only when no activity is registered, and it
					// returns whether a client has requested the stream.
					if (activity == null) {
						if (outputControl == null)
							startServers();
						return outputControl.checkRequested();				
					}
					break;
				case START_STRIMING:
					if (id.equals("CaptureActivityCtrl"))
						App.getPreferences().setBoolean(CaptureFlag.CAPTURE_START_FLAG, true);
					break;
				case STOP_STRIMING:
					if (id.equals("CaptureActivityCtrl"))
						this.release();
					break;
				case ACTIVITY_STOP:
					activity = null;	
					// ACTIVITY_STOP returns false whenever an OutputControl exists; STOP_STRIMING
					// is sent only when no client request is pending.
					if (outputControl != null) {
						if (!outputControl.checkRequested())
							env.sendMessage("NetworkManager", CaptureService.ServiceAction.STOP_STRIMING);
						return false;
					}
					break;
				default:
					break;
			}

		// always return true if no return in previous switch cases
		return true;

	}

	@Override
	public boolean init(Logger env) {
		try {
			this.env = env;
			return true;
		} catch (Exception e) {
			env.logError("NetworkManager", "init", e);
			return false;
		}
	}

	@Override
	public void notifyStreaming() {
		try {
			if (outputControl != null)
				synchronized (outputControl) {
					outputControl.notifyAll();
				}
		} catch (Exception e) {}
	}

	public boolean startServers() {
		try {
			synchronized(this) {
				// Once outputControl is set, later calls skip this block and return true, even if
				// an earlier RTSP or playlist start returned false.
				if (outputControl == null) {
					env.getRoot().open();
					outputControl = new OutputControl(env.getRoot(), this);

					if (App.getPreferences().getBooleanOrDefault(SettingKey.RTSP_ENABLE_RECORDING, true))
						recorder = new CircularRecorder(env.getRoot(), outputControl);

					rtspServer = new RtspServer(env.getRoot(), this);
					if (!rtspServer.start())
						return false;

					playlistServer = new HttpPlaylistServer(env.getRoot(), this);
					if (!playlistServer.start())
						return false;
				}
				return true;
			}
		} catch(Exception e) {
			env.logError("NetworkManager", "start", e);
		}
		return false;
	}

	public void stopStreaming() {
		env.sendMessage("NetworkManager", CaptureService.ServiceAction.STOP_STRIMING);
	}

	public void sendIdleState() {
		// Sends 2 where start sends 1 for the same UI-state action.
		env.sendMessage("NetworkManager", CaptureService.ServiceAction.SEND_UI_STATE, 2);
	}

}

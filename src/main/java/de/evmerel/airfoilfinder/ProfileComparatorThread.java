package de.evmerel.airfoilfinder;

public class ProfileComparatorThread extends Thread {

	private final ProfileServer server;
	private final int id;
	private final int[] bitmapBuffer;
	private final ProfileCoreValues core;

	public ProfileComparatorThread(ProfileServer server, int threadId, int[] profileBitmapBuffer, ProfileCoreValues profileCoreValues) {
		this.server = server;
		this.id = threadId;
		this.bitmapBuffer = profileBitmapBuffer;
		this.core = profileCoreValues;
		// The thread starts itself here, so every field must be assigned above this line.
		super.start();
	}

	@Override
	public void run() {
    	while (true) {
			Profile p = server.getNextProfile();
    		if (p == null) break;

			// bitmapBuffer is rewritten for each profile, so no other running thread may share it.
			DrawingUtils.cleanupBitmap(bitmapBuffer);

			DrawingUtils.drawProfile(bitmapBuffer, p, core);

			// generate score:
			// a pixel set in both the red byte (image) and the blue byte (drawn profile) counts as correct,
			// a pixel set in only one of them counts as wrong
			int correct = 0, wrong = 0;
			for (int y = 0; y < core.height; y++) {
	    		for (int x = 0; x < core.width; x++) {
	    			if ((bitmapBuffer[core.width*y+x] & 0xff0000) > 0 && (bitmapBuffer[core.width*y+x] & 0xff) > 0)
	    				correct++;
	    			else if ((bitmapBuffer[core.width*y+x] & 0xff0000) > 0 || (bitmapBuffer[core.width*y+x] & 0xff) > 0)
	    				wrong++;
	    		}
	    	}
			// E.g. 80 correct and 20 wrong gives 0.8. If there are no set pixels at all, 0/0 gives
			// NaN.
			server.setEqualityCheckResult(id, p, (double)(correct)/(correct+wrong));
    	}
	}

}

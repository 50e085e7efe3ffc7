package de.drarora.streamy.ui;

/**
 * Lets runPlaybackWatchdog be scheduled wherever a Runnable is expected.
 */
final class PlayerActivity$PlaybackWatchdog implements Runnable {
    private final PlayerActivity activity;

    PlayerActivity$PlaybackWatchdog(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runPlaybackWatchdog();
    }
}

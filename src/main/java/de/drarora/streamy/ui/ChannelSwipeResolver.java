package de.drarora.streamy.ui;

/** Turns a fling on the player into a channel step. */
final class ChannelSwipeResolver {
    private ChannelSwipeResolver() {
    }

    /**
     * 0 unless the fling is mostly horizontal and reaches both the distance and the speed; then
     * +1 (next channel) for a swipe to the left and -1 for a swipe to the right.
     */
    static int resolve(float dx, float dy, float velocityX, float minDistance, float minVelocity) {
        if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
            return 0;
        }
        return dx < 0 ? 1 : -1;
    }
}

package unnamed;

/**
 * before API 16 the lock state is reported as always locked
 */
class LegacyKeyguardState implements KeyguardState {
    @Override
    public boolean isLocked() {
        return true;
    }
}

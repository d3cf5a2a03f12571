package at.solmelin.mft.sensor;

public final class BuildConfig {
}

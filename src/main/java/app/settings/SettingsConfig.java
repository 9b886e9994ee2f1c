/*
 * Provides a default settings object: its file and analytics accessors return null and its
 * duration scale is 1, so subclasses override only what they change. It also turns a settings JSON
 * object into ReportSettings, filling in defaults for absent keys, and registers one shared
 * encoder for each transport interface and its implementation class. The constructor arguments are
 * ignored, so DISABLED and NOOP carry no distinguishing state.
 */
package app.settings;

import com.google.android.gms.internal.measurement.a8;
import com.google.android.gms.internal.measurement.b8;
import com.google.android.gms.internal.measurement.z7;

import java.io.File;
import java.util.List;

import session.SessionConfig;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsConfig;

import flags.RuntimeSettings;
import flags.SharedDefaults;

import transport.DeviceInfo;
import transport.LogEntry;
import transport.Metadata;

public class SettingsConfig implements files.SessionFileProvider, reporting.SettingsParser, RuntimeSettings {
    /**
     * Both shared instances are created once in the static block; NOOP is built from DISABLED
     * through the Object constructor, which keeps nothing from it.
     */
    public static final SettingsConfig DISABLED;
    public static final SettingsConfig NOOP;

    static {
        SettingsConfig settingsConfig = new SettingsConfig(0);
        DISABLED = settingsConfig;
        NOOP = new SettingsConfig(settingsConfig);
    }

    public SettingsConfig(int variant) {
    }

    @Override
    public Object getPersistedLong() {
        // The list is read but not used.
        List list = SharedDefaults.entries;
        ((a8) (b8) z7.m.get()).getClass();
        // Returns the long read through these objects, boxed as an Object; the intermediate casts
        // throw ClassCastException if the stored objects have other types.
        return ((Long) a8.a.a()).longValue();
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig() {
        return null;
    }

    public float getDurationScale(float fraction, float target) {
        return 1.0f;
    }

    @Override
    public File getCacheFile() {
        return null;
    }

    @Override
    public File getFilesDir() {
        return null;
    }

    @Override
    public reporting.ReportSettings parseSettings(SettingsConfig settingsConfig, JSONObject json) throws JSONException {
        // The settings version is read but not used.
        json.optInt("settings_version", 0);
        // Numeric keys fall back to defaults when absent: one hour of cache, 10 uploads per
        // minute, backoff base 1.2 and 60-second steps.
        int cacheDuration = json.optInt("cache_duration", 3600);
        double uploadRatePerMinute = json.optDouble("on_demand_upload_rate_per_minute", 10.0d);
        double backoffBase = json.optDouble("on_demand_backoff_base", 1.2d);
        int backoffStepSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60);
        // Without a session object, the empty JSONObject yields the same default of 8 custom
        // exception events.
        SessionConfig sessionConfig = json.has("session") ? new SessionConfig(json.getJSONObject("session").optInt("max_custom_exception_events", 8)) : new SessionConfig(new JSONObject().optInt("max_custom_exception_events", 8));
        // Unlike session, features is required: getJSONObject throws JSONException if it is
        // absent.
        JSONObject features = json.getJSONObject("features");
        boolean collectReports = features.optBoolean("collect_reports", true);
        boolean collectAnrs = features.optBoolean("collect_anrs", false);
        boolean collectBuildIds = features.optBoolean("collect_build_ids", false);
        reporting.FeatureFlags featureFlags = new reporting.FeatureFlags(collectReports, collectAnrs, collectBuildIds);
        // Without an explicit expiry, the cache duration counts from now.
        long expiresAt = System.currentTimeMillis() + (((long) cacheDuration) * 1000);
        // With the default 3600 seconds and no expires_at, expiry lands 3,600,000 ms after the
        // current time; an explicit expires_at replaces it unchanged.
        if (json.has("expires_at")) {
            expiresAt = json.optLong("expires_at");
        } else {
            // Only this branch dereferences settingsConfig, so a null argument throws
            // NullPointerException only when expires_at is absent.
            settingsConfig.getClass();
        }
        return new reporting.ReportSettings(expiresAt, sessionConfig, featureFlags, uploadRatePerMinute, backoffBase, backoffStepSeconds);
    }

    public void registerEncoders(encoding.EncoderConfig config) {
        transport.LogBatchEncoder logBatchEncoder = transport.LogBatchEncoder.INSTANCE;
        // The config must be an EncoderRegistry or the cast throws ClassCastException. Each
        // encoder singleton is registered under both the interface and its implementation class,
        // so values typed either way encode the same.
        encoders.EncoderRegistry registry = (encoders.EncoderRegistry) config;
        registry.registerEncoder(transport.LogBatch.class, logBatchEncoder);
        registry.registerEncoder(transport.LogBatchImpl.class, logBatchEncoder);
        transport.MetadataEncoder metadataEncoder = transport.MetadataEncoder.INSTANCE;
        registry.registerEncoder(Metadata.class, metadataEncoder);
        registry.registerEncoder(transport.MetadataImpl.class, metadataEncoder);
        transport.DeviceInfoEncoder deviceInfoEncoder = transport.DeviceInfoEncoder.INSTANCE;
        registry.registerEncoder(DeviceInfo.class, deviceInfoEncoder);
        registry.registerEncoder(transport.DeviceInfoImpl.class, deviceInfoEncoder);
        transport.ClientInfoEncoder clientInfoEncoder = transport.ClientInfoEncoder.INSTANCE;
        registry.registerEncoder(transport.ClientInfo.class, clientInfoEncoder);
        registry.registerEncoder(transport.ClientInfoImpl.class, clientInfoEncoder);
        transport.LogEntryEncoder logEntryEncoder = transport.LogEntryEncoder.INSTANCE;
        registry.registerEncoder(LogEntry.class, logEntryEncoder);
        registry.registerEncoder(transport.LogEntryImpl.class, logEntryEncoder);
        transport.ConnectionInfoEncoder connectionInfoEncoder = transport.ConnectionInfoEncoder.INSTANCE;
        registry.registerEncoder(transport.ConnectionInfo.class, connectionInfoEncoder);
        registry.registerEncoder(transport.ConnectionInfoImpl.class, connectionInfoEncoder);
    }

    @Override
    public File getReportsDir() {
        return null;
    }

    @Override
    public File getAnrDir() {
        return null;
    }

    @Override
    public File getSessionDir() {
        return null;
    }

    @Override
    public File getBuildIdDir() {
        return null;
    }

    public SettingsConfig(Object source) {
    }
}

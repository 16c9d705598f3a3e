/*
 * Lets the user tune an equalizer, bass boost and virtualizer on the radio player service's audio
 * session, and set whether sound goes to the speaker. On start it builds all three effects on a
 * silent MediaPlayer's session, then binds the service. The service callback reports the player's
 * session ID, and on the main thread the effects are rebuilt there, first through setAudioSession
 * and then setupEffects. Each effect loads its stored Settings from AudioEffectsProvider when it
 * is created, and saveSettings writes them back on pause. The controls write straight into the
 * shared effect fields and keep their listeners off while values are set in code.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.App;
import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

/**
 * Shows audio equalizer to users.
 */
public final class AudioEffectsFragment extends BaseFragment implements ServiceConnection {

    private static final String TAG = AudioEffectsFragment.class.getName();

    /**
     * Opens this fragment inside DialogWhenLargeActivity under the audio effects title; callers
     * need only a Context.
     */
    public static void show(Context context) {
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .withDefaults()
                .setFragment(AudioEffectsFragment.class)
                .setTitle(R.string.text__audio_effects)
                .start();
    }

    private final bratania.android.log.Logger log = App.createLogger("AudioEffectsFragment");

    // VIEWS

    private View contentView;
    /**
     * These views are found in onCreateView and used by the setup methods and listeners, so they
     * must exist before setupEffects first runs from onActivityCreated.
     */
    private RecyclerView recyclerView;
    private EqualizerAdapter adapter;
    private Spinner presetsSpinner;
    private SeekBar bassBoostSeekBar;
    private SeekBar virtualizerSeekBar;
    private CompoundButton speakerCheckBox;
    private View progressBar;

    // SERVICE

    private bratania.android.wls.RadioChannelsUpdaterBinder service;
    /**
     * Called by the service through its binder; both events only re-check the audio session, so
     * any message or state change can move the effects to a new session.
     */
    private final bratania.android.wls.ServiceCallback serviceCallback = new bratania.android.wls.ServiceCallback.Stub() {
        @Override
        public void onMessageReceived(Message msg) {
            updateAudioSession();
        }

        @Override
        public void onStateChanged(int flag) {
            updateAudioSession();
        }

        private void updateAudioSession() {
            // The AtomicInteger lets the posted Runnable read a value that is set inside the try
            // block; it stays -1 when the remote call fails.
            final AtomicInteger sessionId = new AtomicInteger(-1);
            try {
                sessionId.set(service.getAudioSessionId("AUDIO_SESSION_ID"));
            } catch (RemoteException e) {
                log.error(e);
            }
            // Nothing to do when the reported session is already the one in use, or when getView()
            // returns null. A -1 left by a failed query makes setAudioSession fall back to a
            // silent player session.
            if (audioSessionId > 0 && audioSessionId == sessionId.get()
                    || getView() == null)
                return;

            // Binder callbacks do not arrive on the main thread, so the effects and the views they
            // drive are rebuilt through the view's message queue.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    setAudioSession(sessionId.get());
                    // Must follow setAudioSession, because each new effect is created on
                    // audioSessionId as it stands at that moment.
                    setupEffects();
                }
            });
        }
    };

    // AUDIO EFFECTS

    private int audioSessionId = -1;
    /**
     * Set only when a silent session is made; releaseMediaPlayer releases it before the next
     * session is chosen and again in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The three effects are replaced together by setupEffects and read by the seek bar, spinner
     * and adapter listeners, which check for null before use.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; adapters and listeners are attached in onViewCreated, and
        // the effects are built later in onActivityCreated.
        View result = inflater.inflate(R.layout.fragment__audio_effects, container, false);
        contentView = bratania.android.fad7.utils.ViewUtils.findView(result, R.id.content);
        presetsSpinner = (Spinner) bratania.android.fad7.utils.ViewUtils.findView(result, R.id.spinner__presets);
        bassBoostSeekBar = (SeekBar) bratania.android.fad7.utils.ViewUtils.findView(result, R.id.seek_bar__bass_boost);
        virtualizerSeekBar = (SeekBar) bratania.android.fad7.utils.ViewUtils.findView(result, R.id.seek_bar__virtualizer);
        recyclerView = (RecyclerView) bratania.android.fad7.utils.ViewUtils.findView(result, R.id.recycler__equalizer);
        speakerCheckBox = (CompoundButton) bratania.android.fad7.utils.ViewUtils.findView(result,
                R.id.check_box__use_speaker_on_headphone);
        progressBar = bratania.android.fad7.utils.ViewUtils.findView(result, R.id.progress_bar);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bands are laid out side by side, one vertical seek bar per band.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts with no equalizer and zero items until setupEqualizer hands one in.
        adapter = new EqualizerAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // 1000 matches the 0 to 1000 strength scale of BassBoost and Virtualizer, so progress goes
        // to setStrength unchanged; for example, progress 500 is half strength.
        bassBoostSeekBar.setMax(1000 /* 0.1% --> 100% */);
        // Stays disabled until setupBassBoost learns whether strength can be set.
        bassBoostSeekBar.setEnabled(false);
        virtualizerSeekBar.setMax(1000 /* 0.1% --> 100% */);
        virtualizerSeekBar.setEnabled(false);
        // Checked means a stream other than STREAM_MUSIC is stored. The listener is attached after
        // setChecked, so this initial state is not written back.
        speakerCheckBox.setChecked(AppSettings.PlayerSettings.getStreamType(getContext()) != AudioManager.STREAM_MUSIC);
        speakerCheckBox.setOnCheckedChangeListener(speakerCheckedListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-positive ID makes a silent MediaPlayer session, so the effects exist and can be
        // edited before the service connects.
        setAudioSession(-1);
        setupEffects();

        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected then registers the
        // callback that supplies the player's session.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Saved before super.onPause() while the effects still exist; onDestroy() releases them later.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered before unbinding. Throwable is caught so that a failing
        // unbind, such as one with no binding made, does not stop the release steps below.
        try {
            if (service != null)
                service.unregisterCallback(serviceCallback);
            getContext().unbindService(this);
        } catch (Throwable e) {
            log.error(e);
        }
        releaseEffects();
        releaseMediaPlayer();
        super.onDestroy();
    }

    // METHODS

    private void setLoading(boolean loading) {
        // Shows either the progress bar or the content, never both, and skips any view that is
        // null.
        if (progressBar != null) progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (contentView != null) contentView.setVisibility(!loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets audio session for all effects.
     *
     * @param sessionId the session ID. If {@code <= 0}, this will make a {@link MediaPlayer} with
     *                  a silent sound, in order to create new audio session.
     */
    private void setAudioSession(int sessionId) {
        // A positive ID equal to the current one keeps the existing session; zero or a negative ID
        // always makes a fresh silent session.
        if (sessionId > 0 && sessionId == audioSessionId)
            return;
        // Any earlier silent player is released first, whether the new session comes from the
        // service or from a new silent player.
        releaseMediaPlayer();
        if (sessionId > 0)
            this.audioSessionId = sessionId;
        else {
            // This player of a silent clip exists only to own an audio session ID; it is never
            // started here.
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.no_sound__ogg);
            this.audioSessionId = mediaPlayer.getAudioSessionId();
        }
    }

    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Throwable e) {
            log.error(e);
        }
    }

    private void setupEffects() {
        // Old effects are released before new ones are made on audioSessionId, so setup can be
        // repeated whenever the session changes.
        releaseEffects();
        setupEqualizer();
        setupBassBoost();
        setupVirtualizer();
    }

    private void setupEqualizer() {
        // Stored settings are read first; null means nothing was saved, and the equalizer keeps
        // its defaults.
        final Equalizer.Settings settings = AudioEffectsProvider
                .loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER);

        log.info("#setupEqualizer() >> making new Equalizer for audio session #" + audioSessionId);
        // Integer.MAX_VALUE is the highest priority this effect can request for control of the
        // session's effect engine.
        equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
        // Stored settings that the device rejects are logged, and the equalizer keeps its
        // defaults.
        try {
            if (settings != null)
                equalizer.setProperties(settings);
        } catch (Throwable e) {
            log.error(e);
        }
        equalizer.setEnabled(true);

        // A negative preset means the levels match no built-in preset, and it maps to the custom
        // spinner entry.
        final short currentPreset = equalizer.getCurrentPreset();

        log.info("#setupEqualizer() >> currentPreset=" + currentPreset);

        // The listener and adapter are cleared before rebuilding, so filling the spinner cannot
        // trigger usePreset or a band-level restore.
        presetsSpinner.setOnItemSelectedListener(null);
        presetsSpinner.setAdapter(null);
        // One entry per built-in preset plus a trailing custom entry. With 5 presets the array has
        // 6 slots: indices 0 to 4 are presets and 5 is custom.
        String[] presetNames = new String[equalizer.getNumberOfPresets() + 1];
        for (short i = 0; i < presetNames.length - 1; i++)
            presetNames[i] = equalizer.getPresetName(i);
        presetNames[presetNames.length - 1] = getString(R.string.custom);
        presetsSpinner.setAdapter(bratania.android.fad7.utils.ViewUtils.createSpinnerAdapter(getContext(), presetNames));
        // A preset index selects its own position, and -1 selects the last, custom entry, which is
        // position 5 in the example above.
        presetsSpinner.setSelection(currentPreset < 0 ? presetNames.length - 1 : currentPreset);
        // The listener is attached through a post so that the selection set above is not handled
        // as if the user had picked it.
        presetsSpinner.post(new Runnable() {
            @Override
            public void run() {
                presetsSpinner.setOnItemSelectedListener(presetSelectedListener);
            }
        });

        // The adapter rereads the band count and level range only when it is given a different
        // Equalizer instance.
        if (adapter != null)
            adapter.setEqualizer(equalizer);
    }

    private void setupBassBoost() {
        bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
        final BassBoost.Settings settings = AudioEffectsProvider
                .loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST);
        // A stored strength is applied when the effect accepts it; a failure is logged and the
        // default strength stays.
        try {
            if (settings != null)
                bassBoost.setProperties(settings);
        } catch (Throwable e) {
            log.error(e);
        }
        // The listener is off while the bar is set from the effect. Enabling follows
        // getStrengthSupported, so a device without adjustable strength shows a fixed bar.
        bassBoostSeekBar.setOnSeekBarChangeListener(null);
        bassBoostSeekBar.setEnabled(bassBoost.getStrengthSupported());
        // getRoundedStrength is on the same 0 to 1000 scale as the bar's max from onViewCreated.
        bassBoostSeekBar.setProgress(bassBoost.getRoundedStrength());
        bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write to the effect; progress changes made in code are ignored.
                if (!fromUser)
                    return;
                if (bassBoost == null)
                    return;

                try {
                    // Progress fits a short because the bar's max is 1000. A failing setStrength
                    // is logged, and the bar keeps its position.
                    bassBoost.setStrength((short) progress);
                } catch (Throwable e) {
                    log.error(e);
                }
            }
        });
        bassBoost.setEnabled(true);
    }

    private void setupVirtualizer() {
        // Same steps as setupBassBoost, with a Virtualizer on the same session, its own stored
        // settings and its own seek bar.
        virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
        final Virtualizer.Settings settings = AudioEffectsProvider
                .loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER);
        try {
            if (settings != null)
                virtualizer.setProperties(settings);
        } catch (Throwable e) {
            log.error(e);
        }
        virtualizerSeekBar.setOnSeekBarChangeListener(null);
        virtualizerSeekBar.setEnabled(virtualizer.getStrengthSupported());
        virtualizerSeekBar.setProgress(virtualizer.getRoundedStrength());
        virtualizerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                if (virtualizer == null)
                    return;
                try {
                    // As with bass boost, progress from 0 to 1000 fits a short without loss.
                    virtualizer.setStrength((short) progress);
                } catch (Throwable e) {
                    log.error(e);
                }
            }
        });
        virtualizer.setEnabled(true);
    }

    /**
     * Writes each effect's Settings string under its type, matching the ids given to
     * loadSettings. A failing effect is logged and
     * skipped while the others are still queued.
     */
    private void saveSettings() {
        // Inserts go to the effects table URI with the replace query parameter set to
        // PARAM_VALUE_ENABLED, the same parameter used for band rows in EqualizerAdapter.
        final Uri uri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffectsTable.class).buildUpon()
                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                        bratania.android.simpleprovider.SimpleProviderUtils.PARAM_VALUE_ENABLED).build();
        // Operations are collected in one CPOExecutor intent, which is started once at the end
        // rather than once per effect.
        final CPOExecutor.IntentBuilder cpoExecutor = CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority());
        // One holder is reused for all three effects. Each finally resets it, so a string from one
        // effect is never written under the next type.
        final AtomicReference<String> settings = new AtomicReference<>();
        if (equalizer != null)
            try {
                settings.set(equalizer.getProperties().toString());
                // An empty string adds no row for that effect.
                if (!TextUtils.isEmpty(settings.get()))
                    cpoExecutor.addOperation(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(uri)
                            .withValue("type", AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER)
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                log.error(e);
            } finally {
                settings.set(null);
            }
        if (bassBoost != null)
            try {
                settings.set(bassBoost.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get()))
                    cpoExecutor.addOperation(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(uri)
                            .withValue("type", AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST)
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                log.error(e);
            } finally {
                settings.set(null);
            }
        if (virtualizer != null)
            try {
                settings.set(virtualizer.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get()))
                    cpoExecutor.addOperation(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(uri)
                            .withValue("type", AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER)
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                log.error(e);
            } finally {
                settings.set(null);
            }

        // Started only when the builder's intent carries the operations extra, so a pause with
        // nothing queued sends no intent.
        if (cpoExecutor.getIntent().hasExtra(CPOExecutor.EXTRA_OPERATIONS))
            cpoExecutor.start();
    }

    private void releaseEffects() {
        // Releases each effect that exists. Callers either reassign the fields right after, as
        // setupEffects does, or are tearing down, as onDestroy is.
        for (AudioEffect effect : new AudioEffect[]{equalizer, bassBoost, virtualizer})
            if (effect != null)
                effect.release();
    }

    // OVERRIDDEN METHODS

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL interface. Registering the callback is what lets the
        // service report its session ID.
        this.service = bratania.android.wls.RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            this.service.registerCallback(serviceCallback);
            // The content shows only once registration succeeds; a RemoteException keeps the
            // progress bar up.
            setLoading(false);
        } catch (RemoteException e) {
            log.error(e);
            setLoading(true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A RemoteException from unregistering is only logged, so service is still cleared below.
        try {
            if (service != null)
                service.unregisterCallback(serviceCallback);
        } catch (RemoteException e) {
            log.error(e);
        }
        service = null;
        // With service null, onDestroy skips unregistering, and the loading view stays until
        // onServiceConnected runs again.
        setLoading(true);
    }

    // LISTENERS

    private final AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selections made before setupEqualizer has run are ignored.
            if (equalizer == null)
                return;
            final short currentPreset = equalizer.getCurrentPreset();
            // Returns when the spinner only shows the current state: the same preset, or the
            // custom entry while the levels are already custom. For example, currentPreset -1 with
            // position 5 of 6 entries does nothing.
            if (currentPreset == position
                    || (currentPreset < 0 && position == parent.getCount() - 1))
                return;
            // Positions below the preset count are built-in presets. The last position restores
            // the band levels that were stored by the band seek bars.
            if (position < equalizer.getNumberOfPresets())
                equalizer.usePreset((short) position);
            else {
                final Map<Short, Short> bandLevels = AudioEffectsProvider.loadBandLevels(AudioEffectsFragment.this.getContext());
                for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                    final Short level = bandLevels.get(band);
                    // A band with no stored level keeps its current level.
                    if (level == null) continue;
                    equalizer.setBandLevel(band, level);
                }
            }
            // Refreshes every band bar so it shows the levels just applied.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private final CompoundButton.OnCheckedChangeListener speakerCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked stores STREAM_RING and unchecked stores STREAM_MUSIC; in this code only the
            // stored setting changes.
            AppSettings.PlayerSettings.setStreamType(getContext(), isChecked ? AudioManager.STREAM_RING : AudioManager.STREAM_MUSIC);
        }
    };

    // CLASSES

    private final class EqualizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final String TAG = getClass().getName();

        /**
         * Synchronized so the equalizer, band count and range change together. The same instance
         * does nothing, and a null one empties the list.
         */
        public synchronized void setEqualizer(Equalizer equalizer) {
            if (this.equalizer == equalizer)
                return;
            this.equalizer = equalizer;
            this.bandCount = equalizer != null ? equalizer.getNumberOfBands() : 0;
            this.bandLevelRange = equalizer != null ? equalizer.getBandLevelRange() : null;
            notifyDataSetChanged();
        }

        /**
         * Cached in setEqualizer; getItemCount returns bandCount, so the list has no items until
         * an equalizer is set.
         */
        private short bandCount = 0;
        private Equalizer equalizer;
        private short[] bandLevelRange;
        private final int accentColor;

        public EqualizerAdapter(Context context) {
            // The theme's accent color tints each band's ruler, with white as the fallback.
            accentColor = bratania.android.util.ResourceUtils.getThemeColor(context, R.attr.colorAccent, Color.WHITE);
        }

        @Override
        public int getItemCount() {
            return bandCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View result = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__audio_effects__list_item__equalizer_band, parent, false);
            return new BandViewHolder(result);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only BandViewHolder is ever created, so every position is bound as a band.
            if (holder instanceof BandViewHolder)
                bindBand(((BandViewHolder) holder), position);
        }

        private void bindBand(final BandViewHolder holder, final int position) {
            holder.ruler.setColorFilter(accentColor);
            final short band = (short) position;
            final short bandLevel = equalizer.getBandLevel(band);
            // A recycled holder's old listener belongs to another band, so it is cleared before
            // max and progress are set.
            holder.bandSeekBar.setOnSeekBarChangeListener(null);
            // Progress is offset from the minimum level: with a range of -1500 to 1500 the bar's
            // max is 3000, and a level of 0 shows as progress 1500.
            holder.bandSeekBar.setMax(bandLevelRange[1] - bandLevelRange[0]);
            holder.bandSeekBar.setProgress(bandLevel - bandLevelRange[0]);
            holder.bandSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || equalizer == null)
                        return;
                    try {
                        // Read before setBandLevel, since which rows are saved depends on whether
                        // the levels were custom before this move.
                        final boolean isCustom = equalizer.getCurrentPreset() < 0;
                        // Reverses the offset from bindBand: progress 1500 with a minimum of -1500
                        // sets level 0.
                        equalizer.setBandLevel(band, (short) (bandLevelRange[0] + progress));

                        final Uri uri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(AudioEffectsFragment.this.getContext(),
                                AudioEffectsProvider.class, AudioEffectsProvider.EqualizerPresetTable.class)
                                .buildUpon()
                                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                        bratania.android.simpleprovider.SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                .build();
                        // Each row holds a band index and that band's current level.
                        final ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
                        // A preset turns into custom levels, so all bands are saved; otherwise only the changed one
                        for (short b = 0; b < equalizer.getNumberOfBands(); b++) {
                            if (isCustom && band != b)
                                continue;
                            operationList.add(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(uri)
                                    .withValue("band", b)
                                    .withValue("level", equalizer.getBandLevel(b))
                                    .build());
                        }
                        // A failed batch is only logged, and the level already set on the
                        // equalizer stays.
                        try {
                            AudioEffectsFragment.this.getContext().getContentResolver().applyBatch(uri.getAuthority(), operationList);
                        } catch (Throwable e) {
                            log.error(e);
                        }
                        // A manual change to a preset moves the spinner to its last, custom entry;
                        // when the levels were already custom, the spinner is left as is.
                        if (!isCustom && presetsSpinner != null && presetsSpinner.getCount() > 0)
                            presetsSpinner.setSelection(presetsSpinner.getCount() - 1);
                    } catch (Throwable e) {
                        log.error(e);
                    }
                }
            });
            // Center frequencies are in milliHertz: 14,000,000 shows as 14 kHz, 230,000 as 230 Hz,
            // and values under 1,000 stay in mHz. Integer division drops any fraction.
            final int frequency = equalizer.getCenterFreq(band);
            String freqText;
            if (frequency >= 1_000_000)
                freqText = String.format("%,d\nkHz", frequency / 1_000_000);
            else if (frequency >= 1_000)
                freqText = String.format("%,d\nHz", frequency / 1_000);
            else freqText = String.format("%,d\nmHz", frequency);
            holder.frequencyText.setText(freqText);
        }

        /**
         * Holds the ruler image, the vertical band seek bar and the frequency label of one band
         * item.
         */
        public final class BandViewHolder extends RecyclerView.ViewHolder {

            public final ImageView ruler;
            public final VerticalSeekBar bandSeekBar;
            public final TextView frequencyText;

            public BandViewHolder(View view) {
                super(view);
                ruler = (ImageView) bratania.android.fad7.utils.ViewUtils.findView(view, R.id.image__ruler);
                bandSeekBar = (VerticalSeekBar) bratania.android.fad7.utils.ViewUtils.findView(view, R.id.seek_bar__frequency);
                frequencyText = (TextView) bratania.android.fad7.utils.ViewUtils.findView(view, R.id.text__frequency);
            }
        }
    }
}

/*
 * Drives a client-side banner announcing village events around the player. tick must run once per
 * client tick: it counts nearby villagers and hostiles, decides whether the player is inside a
 * village, debounces an alert stage and queues banners, which pass through a two-slot queue into
 * activeEvent until they expire. render draws activeEvent, or an ambient status panel inside a
 * village, from the state tick left behind, with clientTick as the shared clock.
 */
package com.jaltevia.customs.villagersoverhaul.client;

import java.util.ArrayDeque;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public final class VillageEventOverlay {
	private static final VillageEventOverlay INSTANCE = new VillageEventOverlay();

	private static final int MIN_VILLAGERS_FOR_VILLAGE = 3;
	private static final double VILLAGE_SCAN_RADIUS = 56.0D;
	private static final double HOSTILE_SCAN_RADIUS = 42.0D;

	/**
	 * Minimum gap after any accepted banner before one without the bypass flag is taken, and the
	 * window in which a repeated title is dropped.
	 */
	private static final long EVENT_COOLDOWN_TICKS = 80L;
	/**
	 * Ticks a new raw stage must persist before it replaces alertStage.
	 */
	private static final long STAGE_STABILITY_TICKS = 36L;
	/**
	 * Minimum gap between stage-change banners; a change inside this gap still updates alertStage,
	 * just without a banner.
	 */
	private static final long STAGE_EVENT_MIN_INTERVAL_TICKS = 140L;
	private static final long DEFAULT_EVENT_DURATION_TICKS = 120L;
	private static final long SHORT_EVENT_DURATION_TICKS = 90L;
	private static final long LONG_EVENT_DURATION_TICKS = 150L;
	/**
	 * Length of both the fade-in at the start and the fade-out at the end of a non-pinned banner.
	 */
	private static final int FADE_TICKS = 14;
	/**
	 * Queue cap; when full, the oldest pending banner is discarded to make room for the newest.
	 */
	private static final int MAX_PENDING_EVENTS = 2;

	private final ArrayDeque<UiEvent> pendingEvents = new ArrayDeque<>();

	private long clientTick = 0L;
	private long lastEventTick = Long.MIN_VALUE;
	private boolean insideVillage = false;
	private AlertStage alertStage = AlertStage.NONE;
	private AlertStage stageCandidate = AlertStage.NONE;
	private long stageCandidateSinceTick = 0L;
	private long lastStageEventTick = Long.MIN_VALUE;
	private boolean wasNight = false;
	private boolean wasRaining = false;
	private long stayTicks = 0L;

	private int nearbyVillagers = 0;
	private int nearbyHostiles = 0;
	private String biomeLabel = "plains";

	private UiEvent activeEvent = null;

	private VillageEventOverlay() {
	}

	public static VillageEventOverlay getInstance() {
		return INSTANCE;
	}

	public void reset() {
		pendingEvents.clear();
		activeEvent = null;
		insideVillage = false;
		alertStage = AlertStage.NONE;
		stageCandidate = AlertStage.NONE;
		stageCandidateSinceTick = 0L;
		lastStageEventTick = Long.MIN_VALUE;
		wasNight = false;
		wasRaining = false;
		stayTicks = 0L;
		nearbyVillagers = 0;
		nearbyHostiles = 0;
		biomeLabel = "plains";
		lastEventTick = Long.MIN_VALUE;
		clientTick = 0L;
	}

	public void tick(class_310 client) {
		// The clock advances even when the early return skips the scan, so cooldowns and banner
		// lifetimes keep running.
		clientTick++;
		if (client == null || client.field_1724 == null || client.field_1687 == null || client.method_1493()) {
			return;
		}

		class_638 world = client.field_1687;
		class_2338 playerPos = client.field_1724.method_24515();
		biomeLabel = biomeLabel(world, playerPos);

		class_238 villageScan = new class_238(playerPos).method_1009(VILLAGE_SCAN_RADIUS, 18.0D, VILLAGE_SCAN_RADIUS);
		class_238 hostileScan = new class_238(playerPos).method_1009(HOSTILE_SCAN_RADIUS, 14.0D, HOSTILE_SCAN_RADIUS);

		nearbyVillagers = world.method_8390(
				class_1646.class,
				villageScan,
				entity -> entity != null && entity.method_5805() && !entity.method_6109()
		).size();
		nearbyHostiles = world.method_8390(
				class_1588.class,
				hostileScan,
				entity -> entity != null && entity.method_5805()
		).size();

		boolean nowInsideVillage = nearbyVillagers >= MIN_VILLAGERS_FOR_VILLAGE;
		boolean nowNight = world.method_23886();
		boolean nowRaining = world.method_8419();

		// A new stage only takes effect once it has stayed the same for a while
		AlertStage rawStage = computeStage(nowInsideVillage, nearbyHostiles, nowNight);
		if (rawStage != stageCandidate) {
			stageCandidate = rawStage;
			stageCandidateSinceTick = clientTick;
		}
		AlertStage nextStage = alertStage;
		// Example: the raw stage turns DANGER at tick 100, so the candidate starts at 100; if it
		// holds, alertStage becomes DANGER at tick 136. A different raw stage before then restarts
		// the wait.
		if (stageCandidate != alertStage && clientTick - stageCandidateSinceTick >= STAGE_STABILITY_TICKS) {
			nextStage = stageCandidate;
		}

		boolean transitionEventEmitted = false;
		// Crossing the village boundary queues a banner that bypasses the cooldown, and that
		// banner suppresses every other banner this tick.
		if (nowInsideVillage != insideVillage) {
			if (nowInsideVillage) {
				enqueueEvent(
						"Bienvenue au village",
						"Ambiance cozy en " + biomeLabel + " - " + nearbyVillagers + " villageois proches",
						0xFFE9C88F,
						0xCC1E1712,
						0xFFB98C4E,
						LONG_EVENT_DURATION_TICKS,
						true
				);
				stayTicks = 0L;
				transitionEventEmitted = true;
			} else {
				enqueueEvent(
						"Sortie du village",
						"Retour a l aventure",
						0xFFD8B07E,
						0xB81A1410,
						0xFF8B6A45,
						DEFAULT_EVENT_DURATION_TICKS,
						true
				);
				stayTicks = 0L;
				// Leaving resets the stage at once, skipping the stability wait, so a later
				// re-entry starts from NONE.
				nextStage = AlertStage.NONE;
				stageCandidate = AlertStage.NONE;
				stageCandidateSinceTick = clientTick;
				transitionEventEmitted = true;
			}
		}

		if (nowInsideVillage) {
			stayTicks++;
			// At most one banner per tick, by priority: stage change, then nightfall, then rain
			// start; the last two fire only on a false-to-true edge and can be dropped by the
			// cooldown.
			if (!transitionEventEmitted) {
				if (nextStage != alertStage && (lastStageEventTick == Long.MIN_VALUE
						|| clientTick - lastStageEventTick >= STAGE_EVENT_MIN_INTERVAL_TICKS)) {
					enqueueStageEvent(nextStage);
					lastStageEventTick = clientTick;
				} else if (nowNight != wasNight && nowNight) {
					enqueueEvent(
							"La nuit tombe",
							"Lanternes allumees, routine plus calme",
							0xFFF2C98E,
							0xC61D1A1A,
							0xFF9A7D58,
							SHORT_EVENT_DURATION_TICKS,
							false
					);
				} else if (nowRaining != wasRaining && nowRaining) {
					enqueueEvent(
							"Pluie douce",
							"Le village se met a l abri",
							0xFFC9D8E7,
							0xC11A1D24,
							0xFF8197AE,
							SHORT_EVENT_DURATION_TICKS,
							false
					);
				}
			}
		}

		insideVillage = nowInsideVillage;
		alertStage = nextStage;
		wasNight = nowNight;
		wasRaining = nowRaining;

		// Promotion runs before the expiry check, so an event already past its duration is cleared
		// in the same tick it is promoted.
		if (activeEvent == null && !pendingEvents.isEmpty()) {
			activeEvent = pendingEvents.pollFirst();
		}
		// Lifetime counts from when the banner was queued, not promoted. Example: queued at tick
		// 100 with 90 ticks and promoted at 150, it is cleared at 190.
		if (activeEvent != null && clientTick - activeEvent.startTick >= activeEvent.durationTicks) {
			activeEvent = null;
		}
	}

	/**
	 * Draws a 290 by 62 panel centred horizontally 20 pixels from the top, with every colour
	 * scaled by the fade alpha.
	 */
	public void render(class_332 ctx) {
		class_310 client = class_310.method_1551();
		if (client == null || client.method_22683() == null || client.field_1772 == null) {
			return;
		}

		class_327 textRenderer = client.field_1772;
		int screenWidth = client.method_22683().method_4486();
		int panelW = 290;
		int panelH = 62;
		int x = (screenWidth - panelW) / 2;
		int y = 20;

		UiEvent event = activeEvent;
		// With no active banner, the ambient status panel shows only while inside a village;
		// outside, nothing is drawn.
		if (event == null && insideVillage) {
			event = ambientEvent();
		}
		if (event == null) {
			return;
		}

		long ageTicks = Math.max(0L, clientTick - event.startTick);
		float alpha = fadeAlpha(ageTicks, event.durationTicks, event.pinnedStatus);
		if (alpha <= 0.01f) {
			return;
		}

		int glowColor = withAlpha(event.accentColor, (int) (70 * alpha));
		int bgColor = withAlpha(event.backgroundColor, (int) (190 * alpha));
		int borderColor = withAlpha(event.borderColor, (int) (215 * alpha));
		int stripColor = withAlpha(event.accentColor, (int) (235 * alpha));

		ctx.method_25294(x - 8, y - 6, x + panelW + 8, y + panelH + 10, withAlpha(0x130E0A, (int) (96 * alpha)));
		ctx.method_25294(x, y, x + panelW, y + panelH, bgColor);
		ctx.method_25294(x, y, x + panelW, y + 3, stripColor);
		ctx.method_25294(x, y + panelH - 2, x + panelW, y + panelH, withAlpha(0x000000, (int) (72 * alpha)));
		ctx.method_49601(x, y, panelW, panelH, borderColor);

		// The sine term ranges over -18..18; integer division by 5 moves the dot at most 3 pixels
		// either way.
		int shimmer = (int) (Math.sin((clientTick + ageTicks) * 0.09D) * 18.0D);
		int orbX = x + panelW - 24 + (shimmer / 5);
		int orbY = y + 15;
		ctx.method_25294(orbX - 3, orbY - 3, orbX + 3, orbY + 3, glowColor);
		ctx.method_25294(orbX - 1, orbY - 1, orbX + 1, orbY + 1, withAlpha(0xFFF6E4, (int) (220 * alpha)));

		String cozyTag = cozyTag();
		ctx.method_27535(textRenderer, class_2561.method_43470("Village Event"), x + 10, y + 8, withAlpha(0xF6EFE4, (int) (255 * alpha)));
		ctx.method_27535(
				textRenderer,
				class_2561.method_43470(cozyTag),
				x + panelW - textRenderer.method_1727(cozyTag) - 10,
				y + 8,
				withAlpha(0xE7D7BD, (int) (235 * alpha))
		);

		ctx.method_27535(textRenderer, class_2561.method_43470(event.title), x + 10, y + 24, withAlpha(0xFFFFFF, (int) (255 * alpha)));
		ctx.method_27535(
				textRenderer,
				class_2561.method_43470(event.subtitle),
				x + 10,
				y + 38,
				withAlpha(0xEEE2CF, (int) (245 * alpha))
		);

		float progress = eventProgress(ageTicks, event.durationTicks, event.pinnedStatus);
		int barX0 = x + 10;
		int barX1 = x + panelW - 10;
		int barY0 = y + panelH - 8;
		int barY1 = y + panelH - 6;
		// Example: the bar spans 290 - 20 = 270 pixels; at age 45 of a 90 tick banner progress is
		// 0.5 and fillWidth rounds to 135. Pinned banners show a full bar.
		int fullWidth = Math.max(1, barX1 - barX0);
		int fillWidth = Math.max(0, Math.min(fullWidth, Math.round(fullWidth * progress)));
		ctx.method_25294(barX0, barY0, barX1, barY1, withAlpha(0x2A2016, (int) (180 * alpha)));
		if (fillWidth > 0) {
			ctx.method_25294(barX0, barY0, barX0 + fillWidth, barY1, withAlpha(event.accentColor, (int) (230 * alpha)));
		}
	}

	/**
	 * Checked from strongest to weakest. Example: 3 hostiles by day gives SUSPICION, as does 0 at
	 * night; 8 or more gives RAID regardless of time.
	 */
	private AlertStage computeStage(boolean insideVillage, int hostiles, boolean night) {
		if (!insideVillage) {
			return AlertStage.NONE;
		}
		if (hostiles >= 8) {
			return AlertStage.RAID;
		}
		if (hostiles >= 4) {
			return AlertStage.DANGER;
		}
		if (hostiles >= 2 || night) {
			return AlertStage.SUSPICION;
		}
		return AlertStage.CALM;
	}

	/**
	 * DANGER and RAID banners bypass the cooldown while CALM and SUSPICION can be dropped by it;
	 * NONE queues nothing.
	 */
	private void enqueueStageEvent(AlertStage stage) {
		switch (stage) {
			case CALM:
				enqueueEvent(
						"Village apaise",
						"Vie locale stable et confortable",
						0xFFE7C58C,
						0xC41D1813,
						0xFFA57B49,
						SHORT_EVENT_DURATION_TICKS,
						false
				);
				break;
			case SUSPICION:
				enqueueEvent(
						"Suspicion locale",
						nearbyHostiles + " menaces detectees autour du village",
						0xFFF2B26B,
						0xC5221A14,
						0xFFB37342,
						DEFAULT_EVENT_DURATION_TICKS,
						false
				);
				break;
			case DANGER:
				enqueueEvent(
						"Danger proche",
						"Civils en repli, defenses en tension",
						0xFFE37B63,
						0xC8241816,
						0xFFB74E47,
						DEFAULT_EVENT_DURATION_TICKS,
						true
				);
				break;
			case RAID:
				enqueueEvent(
						"Raid en cours",
						"Priorite survie, front actif",
						0xFFDD4E4E,
						0xCC241413,
						0xFFBC3F3F,
						LONG_EVENT_DURATION_TICKS,
						true
				);
				break;
			case NONE:
			default:
				break;
		}
	}

	/**
	 * Drops the request for cooldown or as a recent duplicate, otherwise trims the queue and
	 * appends. Queued banners are never pinned, so they fade and show a draining bar; durations
	 * under 40 ticks become 40.
	 */
	private void enqueueEvent(
			String title,
			String subtitle,
			int accentColor,
			int backgroundColor,
			int borderColor,
			long durationTicks,
			boolean bypassCooldown
	) {
		if (!bypassCooldown && clientTick - lastEventTick < EVENT_COOLDOWN_TICKS) {
			return;
		}
		// A title matching the active or last queued banner within EVENT_COOLDOWN_TICKS of its
		// start is dropped even when the bypass flag is set.
		if (activeEvent != null && activeEvent.title.equals(title) && clientTick - activeEvent.startTick < EVENT_COOLDOWN_TICKS) {
			return;
		}
		UiEvent lastQueued = pendingEvents.peekLast();
		if (lastQueued != null && lastQueued.title.equals(title) && clientTick - lastQueued.startTick < EVENT_COOLDOWN_TICKS) {
			return;
		}
		while (pendingEvents.size() >= MAX_PENDING_EVENTS) {
			pendingEvents.pollFirst();
		}
		pendingEvents.offerLast(new UiEvent(
				title,
				subtitle,
				accentColor,
				backgroundColor,
				borderColor,
				clientTick,
				Math.max(40L, durationTicks),
				false
		));
		lastEventTick = clientTick;
	}

	/**
	 * Built anew on each render call with startTick equal to clientTick and pinned, so it shows at
	 * a steady 0.80 alpha with a full bar.
	 */
	private UiEvent ambientEvent() {
		String title = "Village cozy";
		String subtitle = nearbyVillagers + " villageois | " + nearbyHostiles + " hostiles | " + biomeLabel;
		int accent = switch (alertStage) {
			case NONE, CALM -> 0xFFE7C58D;
			case SUSPICION -> 0xFFF1B16A;
			case DANGER -> 0xFFE37A61;
			case RAID -> 0xFFD85252;
		};
		return new UiEvent(title, subtitle, accent, 0xA81B1714, 0xFF8D6D4A, clientTick, 180L, true);
	}

	private String cozyTag() {
		if (!insideVillage) {
			return "outside";
		}
		String phase = switch (alertStage) {
			case NONE -> "quiet";
			case CALM -> "peaceful";
			case SUSPICION -> "careful";
			case DANGER -> "guarded";
			case RAID -> "intense";
		};
		String timeTag = wasNight ? "night" : "day";
		return phase + " / " + timeTag;
	}

	/**
	 * Maps the optional key at pos to its path, turns underscores into spaces and lowercases it.
	 * Example: dark_forest becomes dark forest. An absent key or blank result gives plains.
	 */
	private String biomeLabel(class_638 world, class_2338 pos) {
		if (world == null || pos == null) {
			return "plains";
		}
		String raw = world.method_23753(pos).method_40230()
				.map(key -> key.method_29177().method_12832())
				.orElse("plains");
		String normalized = raw.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty() ? "plains" : normalized;
	}

	/**
	 * Example with 90 ticks: age 7 gives 7/14 = 0.5 fading in, fade-out starts at 76, and age 83
	 * gives (90-83)/14 = 0.5. Pinned banners stay at 0.80.
	 */
	private float fadeAlpha(long ageTicks, long durationTicks, boolean pinnedStatus) {
		if (pinnedStatus) {
			return 0.80f;
		}
		if (durationTicks <= 0L) {
			return 0f;
		}
		if (ageTicks < FADE_TICKS) {
			return clamp01(ageTicks / (float) FADE_TICKS);
		}
		long fadeOutStart = Math.max(0L, durationTicks - FADE_TICKS);
		if (ageTicks >= fadeOutStart) {
			return clamp01((durationTicks - ageTicks) / (float) FADE_TICKS);
		}
		return 1f;
	}

	private float eventProgress(long ageTicks, long durationTicks, boolean pinnedStatus) {
		if (pinnedStatus || durationTicks <= 0L) {
			return 1f;
		}
		return clamp01(1f - (ageTicks / (float) durationTicks));
	}

	private static float clamp01(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	/**
	 * Replaces the top byte with the clamped alpha, ignoring the colour's own alpha. Example:
	 * 0xFFE9C88F with 107 gives 0x6BE9C88F.
	 */
	private static int withAlpha(int rgb, int alpha) {
		int clampedAlpha = Math.max(0, Math.min(255, alpha));
		return (clampedAlpha << 24) | (rgb & 0x00FFFFFF);
	}

	@Environment(EnvType.CLIENT)
	private enum AlertStage {
		NONE,
		CALM,
		SUSPICION,
		DANGER,
		RAID
	}

	/**
	 * startTick is the clientTick at creation; pinnedStatus fixes alpha and bar instead of fading
	 * them.
	 */
	@Environment(EnvType.CLIENT)
	private record UiEvent(
			String title,
			String subtitle,
			int accentColor,
			int backgroundColor,
			int borderColor,
			long startTick,
			long durationTicks,
			boolean pinnedStatus
	) {
	}
}

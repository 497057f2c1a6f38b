/*
 * Holds a new world's creation for one client tick, then shows a Start/Skip prompt over the
 * loading screen and sends the player's pick to the server once an offer token has arrived.
 * deferCreation stores the create-world arguments in deferred. tick replays them with
 * resumingCreate set, and loadingNewWorld marks the replay window in which the prompt is drawn and
 * clicked. offer records the server's token, and tick replies once both a token and a choice
 * exist. Menu screens, logout and failed creation reset the shared static state through
 * clearChoice.
 */
package com.ixnovik.prologue.client;

import com.ixnovik.prologue.mixin.client.CreateWorldScreenInvoker;
import com.ixnovik.prologue.net.PrologueChoiceOfferPayload;
import com.ixnovik.prologue.net.PrologueChoiceReplyPayload;
import com.mojang.logging.LogUtils;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.RegistryLayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Pre-entry creation hold, safe prompt, and first-offer-only reply. */
public final class PrologueChoiceClient {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Arguments captured from the vetoed vanilla creation call, so tick can replay them unchanged.
	 */
	private record Deferred(CreateWorldScreen screen, LayeredRegistryAccess<RegistryLayer> layers,
			LevelDataAndDimensions.WorldDataAndGenSettings settings, Optional<GameRules> newRules) {}
	private static @Nullable Deferred deferred;
	private static boolean resumingCreate, loadingNewWorld, newWorldSession;
	private static @Nullable Boolean selectedStart;
	/**
	 * offerToken is the server token awaiting a reply, sentToken the token already answered, and
	 * refusedStartToken the token whose Start was already turned into Skip.
	 */
	private static @Nullable String offerToken, sentToken, refusedStartToken;

	private PrologueChoiceClient() {}

	public static void init(IEventBus modBus) {
		modBus.addListener(PrologueChoiceClient::payloads);
		NeoForge.EVENT_BUS.addListener(PrologueChoiceClient::tick);
		NeoForge.EVENT_BUS.addListener(PrologueChoiceClient::renderLoading);
		NeoForge.EVENT_BUS.addListener(PrologueChoiceClient::clickLoading);
		NeoForge.EVENT_BUS.addListener(PrologueChoiceClient::screenOpening);
		NeoForge.EVENT_BUS.addListener(PrologueChoiceClient::logout);
	}

	private static void payloads(RegisterClientPayloadHandlersEvent event) {
		event.register(PrologueChoiceOfferPayload.TYPE, (payload, context) ->
				context.enqueueWork(() -> offer(payload)));
	}

	/** Holds world creation until the next client tick; returns true when vanilla creation should be vetoed. */
	public static boolean deferCreation(CreateWorldScreen screen, LayeredRegistryAccess<RegistryLayer> layers,
			LevelDataAndDimensions.WorldDataAndGenSettings settings, Optional<GameRules> newRules) {
		// resumingCreate is true only while tick replays creation, so the replayed call reaches
		// vanilla instead of being held again.
		if (resumingCreate)
			return false;
		// A second request while one is held is vetoed and keeps the first set of arguments.
		if (deferred != null)
			return true;
		// Any choice left from an earlier session is cleared before the new session is flagged.
		clearChoice();
		newWorldSession = true;
		deferred = new Deferred(screen, layers, settings, newRules);
		return true;
	}

	public static boolean shouldPumpInput(Minecraft m) {
		// Both flags hold together only while tick runs the replayed creation, and only with the
		// loading screen open and no overlay.
		return loadingNewWorld && newWorldSession && m.gui.overlay() == null
				&& m.gui.screen() instanceof net.minecraft.client.gui.screens.LevelLoadingScreen;
	}

	/** True while the new-world loading screen still waits for the Start/Skip choice. */
	public static boolean waitingBeforeWorldEntry(Minecraft m) {
		return PrologueWorldEntryGate.awaitingChoice(loadingNewWorld, newWorldSession,
				m.gui.screen() instanceof net.minecraft.client.gui.screens.LevelLoadingScreen,
				selectedStart != null);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		Deferred held = deferred;
		if (held != null) {
			deferred = null;
			// If the player has left the held screen for anything but a confirm dialog, creation
			// is dropped and its temporary data pack directory removed.
			if (client.gui.screen() != held.screen() && !(client.gui.screen() instanceof ConfirmScreen)) {
				((CreateWorldScreenInvoker) held.screen()).dtc$removeTempDataPackDir();
				clearChoice();
				return;
			}
			resumingCreate = true;
			loadingNewWorld = true;
			// On failure the choice is cleared and the error rethrown. The finally block resets
			// both flags on every path, so later creation calls are held again.
			try {
				((CreateWorldScreenInvoker) held.screen()).dtc$createWorldAndCleanup(
						held.layers(), held.settings(), held.newRules());
			} catch (Error | RuntimeException error) {
				clearChoice();
				throw error;
			} finally {
				loadingNewWorld = false;
				resumingCreate = false;
			}
		}
		// Setting sentToken after sending stops the same reply from going out again on every tick.
		if (offerToken != null && selectedStart != null && sentToken == null
				&& client.player != null && client.getConnection() != null) {
			ClientPacketDistributor.sendToServer(new PrologueChoiceReplyPayload(offerToken, selectedStart));
			sentToken = offerToken;
		}
	}

	static void offer(PrologueChoiceOfferPayload payload) {
		// A withdrawn or empty offer clears the choice, except during the replay, where clearing
		// would end the session mid-load.
		if (!payload.offered() || payload.token().isEmpty()) {
			if (!loadingNewWorld)
				clearChoice();
			return;
		}
		if (!newWorldSession || selectedStart == null) {
			LOGGER.warn("DTC Prologue: ignoring offer without a confirmed pre-entry new-world choice");
			return;
		}
		// A repeat of the answered token means the server re-offered. Example: Start is sent for
		// token "a" and "a" arrives again, so selectedStart becomes false, sentToken is cleared
		// and the next tick sends Skip. A third "a" only logs.
		if (payload.token().equals(sentToken)) {
			if (Boolean.TRUE.equals(selectedStart) && !payload.token().equals(refusedStartToken)) {
				LOGGER.warn("DTC Prologue: start preflight refused; answering the pending offer with Skip once");
				refusedStartToken = payload.token();
				selectedStart = false;
				sentToken = null;
			} else {
				LOGGER.error("DTC Prologue: repeated offer after bounded Skip; no further automatic reply");
			}
			return;
		}
		// A different token while one is pending discards the whole choice rather than answering
		// the wrong world.
		if (offerToken != null && !payload.token().equals(offerToken)) {
			LOGGER.error("DTC Prologue: different pending world token; discarding the stale choice");
			clearChoice();
			return;
		}
		offerToken = payload.token();
	}

	private static void renderLoading(net.neoforged.neoforge.client.event.ScreenEvent.Render.Post event) {
		if (!PrologueWorldEntryGate.awaitingChoice(loadingNewWorld, newWorldSession,
				event.getScreen() instanceof net.minecraft.client.gui.screens.LevelLoadingScreen, selectedStart != null))
			return;
		// The row sits 90 pixels above the bottom but never above y 45. For example, height 240
		// gives y 150. Start spans centerX-158 to centerX-4 and Skip spans centerX+4 to
		// centerX+158.
		int centerX = event.getGuiGraphics().guiWidth() / 2;
		int y = Math.max(45, event.getGuiGraphics().guiHeight() - 90);
		Component title = Component.translatable("b7_prologue.choice.title");
		event.getGuiGraphics().fill(centerX - 166, y - 22, centerX + 166, y + 28, 0xb010151b);
		event.getGuiGraphics().text(Minecraft.getInstance().font, title,
				centerX - Minecraft.getInstance().font.width(title) / 2, y - 16, 0xfff4f1ea, true);
		drawChoice(event.getGuiGraphics(), centerX - 158, y, true);
		drawChoice(event.getGuiGraphics(), centerX + 4, y, false);
	}

	private static void drawChoice(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, boolean start) {
		// The option matching selectedStart is filled in the highlight colour. With no choice
		// made, neither is highlighted.
		g.fill(x, y, x + 154, y + 20, Boolean.valueOf(start).equals(selectedStart) ? 0xff975a19 : 0xde2d343b);
		Component text = Component.translatable(start ? "b7_prologue.choice.start" : "b7_prologue.choice.skip");
		g.text(Minecraft.getInstance().font, text, x + (154 - Minecraft.getInstance().font.width(text)) / 2, y + 6, 0xffffffff, true);
	}

	private static void clickLoading(net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre event) {
		// Only button index 1 is handled, and the choice can no longer change once a reply has
		// been sent.
		if (!PrologueWorldEntryGate.awaitingChoice(loadingNewWorld, newWorldSession,
				event.getScreen() instanceof net.minecraft.client.gui.screens.LevelLoadingScreen, selectedStart != null)
				|| event.getButton() != 1 || sentToken != null)
			return;
		int centerX = event.getScreen().width / 2;
		// These bounds repeat renderLoading's geometry from the screen's width and height, so both
		// must change together or clicks will miss the drawn buttons.
		int topY = Math.max(45, event.getScreen().height - 90);
		double mx = event.getMouseX(), my = event.getMouseY();
		// Clicks outside the 20-pixel button row pass through to the screen.
		if (my < topY || my >= topY + 20)
			return;
		// Cancelling the event keeps a click on a button from reaching the loading screen. Clicks
		// in the 8-pixel gap are not cancelled.
		if (mx >= centerX - 158 && mx < centerX - 4) {
			selectedStart = true;
			event.setCanceled(true);
		} else if (mx >= centerX + 4 && mx < centerX + 158) {
			selectedStart = false;
			event.setCanceled(true);
		}
	}

	private static void screenOpening(net.neoforged.neoforge.client.event.ScreenEvent.Opening event) {
		if (event.getNewScreen() instanceof TitleScreen || event.getNewScreen() instanceof SelectWorldScreen
				|| event.getNewScreen() instanceof CreateWorldScreen) {
			// Reopening the held screen itself keeps the hold and its choice; any other menu discards both.
			if (deferred != null && event.getNewScreen() != deferred.screen()) {
				((CreateWorldScreenInvoker) deferred.screen()).dtc$removeTempDataPackDir();
				deferred = null;
			}
			if (deferred == null)
				clearChoice();
		}
	}

	private static void logout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
		// Logout during the replay with no player yet keeps the pending choice. Every other logout
		// clears it.
		if (!loadingNewWorld || Minecraft.getInstance().player != null)
			clearChoice();
	}

	private static void clearChoice() {
		// Resets only the choice and token state. deferred and the loading flags are left for
		// their owners to reset.
		newWorldSession = false; selectedStart = null; offerToken = null; sentToken = null; refusedStartToken = null;
	}
}

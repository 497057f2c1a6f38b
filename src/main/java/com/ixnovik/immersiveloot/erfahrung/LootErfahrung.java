package com.ixnovik.immersiveloot.erfahrung;

import de.morau.dtccore.erfahrung.ErfahrungsQuellen;

import net.minecraft.server.level.ServerPlayer;

/**
 * Gewährt die Beuteerfahrung, sobald wirklich Beute vergeben wurde.
 *
 * <p>Wirft der DTC-Core oder fehlt er, wird die Gutschrift lautlos und dauerhaft abgeschaltet.</p>
 */
public final class LootErfahrung {
  /**
   * Once set, this flag is never cleared, so one failure disables every later grant for the rest
   * of the run.
   */
  private static boolean aus;

  private LootErfahrung() {
  }

  public static void gutschreiben(ServerPlayer spieler) {
    if (aus || spieler == null) {
      return;
    }
    try {
      // The grant is a fixed 10 per call.
      ErfahrungsQuellen.gutschreiben(spieler, 10L);
    } catch (RuntimeException | LinkageError e) {
      aus = true;
    }
  }
}

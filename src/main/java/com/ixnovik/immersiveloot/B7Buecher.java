/*
 * Turns the item tags of b7_loot into loot. Draws build on aus, which reads a tag into a fresh
 * list. ziehe draws magazines and maybe one special book, and lege puts that draw into the empty
 * slots of a container. The book crate item uses kisteninhalt: on the server one crate is consumed
 * and its three magazines reach the inventory a tick later. einrichten has to run with the mod
 * event bus so that the item gets registered and the stack list is written at server start.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Die Buecherkiste und die Ziehung von Heften und Sonderbuechern aus den Marken von b7_loot.
 */
public final class B7Buecher {

    public static final String KISTE = "buecherkiste";

    /**
     * Entries of this register exist only after GEGENSTAENDE.register(bus) has run in einrichten.
     */
    private static final DeferredRegister.Items GEGENSTAENDE = DeferredRegister.createItems("b7_loot");

    /** Stapelt bis 16; wird fast sofort benutzt, ohne Animation und Partikel. */
    public static final DeferredItem<Item> BUECHERKISTE = GEGENSTAENDE.registerItem("buecherkiste",
            Kiste::new,
            eigenschaften -> eigenschaften.stacksTo(16)
                    .component(DataComponents.CONSUMABLE,
                            Consumable.builder().consumeSeconds(0.05f).animation(ItemUseAnimation.NONE)
                                    .sound(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.BOOK_PAGE_TURN))
                                    .hasConsumeParticles(false)
                                    .build()));

    private B7Buecher() { }

    /**
     * Builds an item tag key in the b7_loot namespace; for example
     * "loot/publications/magazines/all" becomes b7_loot:loot/publications/magazines/all.
     */
    private static TagKey<Item> marke(String id) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_loot", id));
    }

    /** Alle Hefte. */
    private static final TagKey<Item> HEFTE = marke("loot/publications/magazines/all");

    /** Die Marken der Sonderbuecher; je Ziehung wird eine gewaehlt. */
    private static final List<TagKey<Item>> SONDERBUECHER = List.of(
            marke("loot/publications/special_books/firearms"),
            marke("loot/publications/special_books/outdoor"),
            marke("loot/publications/special_books/training"),
            marke("loot/publications/special_books/workshop"));

    /**
     * The deferred register goes on the given mod bus, while the stack list listener goes on the
     * NeoForge game bus, where ServerStartedEvent is posted.
     */
    public static void einrichten(IEventBus bus) {
        GEGENSTAENDE.register(bus);
        NeoForge.EVENT_BUS.addListener(B7Buecher::stapelliste);
    }

    /**
     * Schreibt beim Serverstart alle Gegenstaende mit Stapelgroesse, Block- und Essensmerkmal
     * nach logs/b7_stapel.txt.
     */
    private static void stapelliste(ServerStartedEvent event) {
        try {
            // Each row has four fields separated by semicolons: the item key, the default maximum
            // stack size, 1 or 0 for a block item, and 1 or 0 for a FOOD component.
            StringBuilder zeilen = new StringBuilder("# kennung;stapel;block;essen\n");
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier kennung = BuiltInRegistries.ITEM.getKey(item);
                if (kennung != null) {
                    zeilen.append(kennung).append(';')
                            .append(item.getDefaultMaxStackSize()).append(';')
                            .append(item instanceof BlockItem ? 1 : 0).append(';')
                            .append(item.components().has(DataComponents.FOOD) ? 1 : 0).append('\n');
                }
            }
            // Files.writeString replaces any earlier list; if the logs folder does not exist the
            // write throws and only the warning below is logged.
            Files.writeString(FMLPaths.GAMEDIR.get()
                    .resolve("logs").resolve("b7_stapel.txt"), zeilen.toString(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            LogUtils.getLogger().warn("B7_STAPELLISTE nicht geschrieben: {}", e.toString());
        }
    }

    private static List<Item> aus(TagKey<Item> marke) {
        List<Item> liste = new ArrayList<>();
        // getTagOrEmpty makes a missing or empty tag give an empty list; the list is new on each
        // call, so callers may remove entries from it.
        for (Holder<Item> feld : BuiltInRegistries.ITEM.getTagOrEmpty(marke)) {
            liste.add(feld.value());
        }
        return liste;
    }

    /**
     * Zieht {@code heute} Hefte, moeglichst ohne Wiederholung, und mit {@code spezialanteil} Prozent
     * Chance ein Sonderbuch dazu.
     */
    static List<ItemStack> ziehe(RandomSource rng, int heute, int spezialanteil) {
        List<ItemStack> buecher = new ArrayList<>();
        List<Item> biom = aus(HEFTE);
        // rest is the pool still to draw from, and biom keeps the full tag for refilling; the loop
        // ends early when the tag is empty, so the result is then empty or holds only a special
        // book.
        List<Item> rest = new ArrayList<>(biom);
        for (int i = 0; i < heute && !biom.isEmpty(); i++) {
            if (rest.isEmpty()) {
                // Example: heute 5 with three magazines A, B, C draws all three once, then
                // refills, so the fourth and fifth can repeat any of them.
                rest.addAll(biom); // mehr Hefte verlangt, als die Marke hat: neu auffuellen
            }
            buecher.add(new ItemStack(rest.remove(rng.nextInt(rest.size()))));
        }
        // nextInt(100) gives 0 to 99, so spezialanteil 0 never adds a special book and 100 or more
        // always tries.
        if (rng.nextInt(100) < spezialanteil) {
            // One of the four special book tags is chosen with equal odds before its content is
            // looked at; if that tag is empty, no special book is added even when the others have
            // items.
            List<Item> spezial = aus(SONDERBUECHER.get(rng.nextInt(SONDERBUECHER.size())));
            if (!spezial.isEmpty()) {
                buecher.add(new ItemStack(spezial.get(rng.nextInt(spezial.size()))));
            }
        }
        return buecher;
    }

    /** Drei Hefte fuer die Buecherkiste, bei zu wenigen Heften auch doppelt. */
    static List<ItemStack> kisteninhalt(RandomSource rng) {
        List<Item> rest = new ArrayList<>(aus(HEFTE));
        List<ItemStack> satz = new ArrayList<>();
        // With no magazines at all, the empty result makes auspacken fail without consuming the
        // crate.
        if (rest.isEmpty()) {
            return satz;
        }
        Item buch1 = rest.remove(rng.nextInt(rest.size()));
        Item buch2 = rest.isEmpty() ? buch1 : rest.remove(rng.nextInt(rest.size()));
        // With three or more, the third differs from the first two.
        Item buch3 = rest.isEmpty() ? buch1 : rest.remove(rng.nextInt(rest.size()));
        // Order in the result is first, third, second; with two magazines A and B that gives A, A,
        // B, and with one, A three times.
        satz.add(new ItemStack(buch1));
        satz.add(new ItemStack(buch3));
        satz.add(new ItemStack(buch2));

        return satz;
    }

    /** Legt die Ziehung in freie Slots des Behaelters. Gibt zurueck, wie viele gelegt wurden. */
    static int lege(Container kiste, RandomSource rng, int heute, int spezialanteil) {
        // Free slots are collected once before drawing, and each stack takes a random one of them,
        // so the draw is spread across the container.
        List<Integer> frei = new ArrayList<>();
        for (int slot = 0; slot < kiste.getContainerSize(); slot++) {
            if (kiste.getItem(slot).isEmpty()) {
                frei.add(slot);
            }
        }
        int sorted = 0;
        for (ItemStack stapel : ziehe(rng, heute, spezialanteil)) {
            // Stacks that find no free slot are left out, and the count returned covers only the
            // stacks placed.
            if (frei.isEmpty()) {
                break;
            }
            kiste.setItem(frei.remove(rng.nextInt(frei.size())), stapel);
            sorted++;
        }
        return sorted;
    }

    /** Eine Kiste, die beim Benutzen drei Hefte ins Inventar legt. */
    static final class Kiste extends Item {
        Kiste(Properties eigenschaften) {
            super(eigenschaften);
        }

        private static boolean auspacken(ItemStack stapel, Level ort, Player spieler) {
            // On the client nothing happens but true is returned, so use reports success while the
            // server does the work.
            if (!(ort instanceof ServerLevel level)) {
                return true; // nur der Server packt aus
            }
            List<ItemStack> inhalt = B7Buecher.kisteninhalt(spieler.getRandom());
            if (inhalt.isEmpty()) {
                return false;
            }
            // The crate is consumed before the magazines are scheduled, so one use gives exactly
            // one set.
            stapel.consume(1, spieler);
            MinecraftServer server = level.getServer();
            // Die Hefte kommen einen Takt spaeter ins Inventar.
            server.schedule(new TickTask(server.getTickCount() + 1, () -> {
                for (ItemStack heft : inhalt) {
                    spieler.getInventory().placeItemBackInInventory(heft, Prediction.SERVER_ONLY);
                }
            }));

            // Sounds are played with a null player, so every nearby player hears them, the user
            // included.
            level.playSound(null, spieler.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS,
                    SoundSource.PLAYERS, 0.9f, 0.9f);
            level.playSound(null, spieler.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1f, 1f);

            return true;
        }

        @Override
        public InteractionResult use(Level ort, Player spieler, InteractionHand halt) {
            // FAIL comes only from the server when the magazine tag is empty.
            return auspacken(spieler.getItemInHand(halt), ort, spieler) ? InteractionResult.SUCCESS
                    : InteractionResult.FAIL;
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stapel, Level ort, LivingEntity wesen) {
            // Only players unpack; the stack returned is the one auspacken has already reduced by
            // one.
            if (wesen instanceof Player spieler) {
                auspacken(stapel, ort, spieler);
            }
            return stapel;
        }

        @Override
        public void appendHoverText(ItemStack stapel, TooltipContext kontext, TooltipDisplay anzeige,
                                    Consumer<Component> zeile, TooltipFlag displayInfo) {
            // Both tooltip lines are translation keys, so their wording comes from the language
            // files.
            zeile.accept(Component.translatable("item.b7_loot.buecherkiste.desc").withStyle(ChatFormatting.GRAY));
            zeile.accept(Component.translatable("item.b7_loot.buecherkiste.use").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

}

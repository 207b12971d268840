/*
 * Converts between Adventure components and legacy section-sign strings for Spigot APIs that only
 * take strings. One serializer writes hex colours in the repeated-x form and flattens non-text
 * components through a custom flattener, which turns translation keys into readable words. Helpers
 * fit strings to length limits without leaving broken colour codes, put a reset in front of item
 * lines so the default italic does not show, and detect components that legacy text would lose.
 */
package com.jaldevik.hungergames.platform.spigot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.BlockNBTComponent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.EntityNBTComponent;
import net.kyori.adventure.text.KeybindComponent;
import net.kyori.adventure.text.ScoreComponent;
import net.kyori.adventure.text.SelectorComponent;
import net.kyori.adventure.text.StorageNBTComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Legacy section-sign text helpers for Spigot.
 */
final class SpigotText {

  /** Section-sign serializer writing hex colours in the {@code §x§R§R§G§G§B§B} form. */
  static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
      .character(LegacyComponentSerializer.SECTION_CHAR)
      .hexColors()
      .useUnusualXRepeatedCharacterHexFormat()
      .flattener(flattener())
      .build();

  /**
   * Matches whole keys of the form category.minecraft.path, for example
   * item.minecraft.diamond_sword, capturing the path after minecraft.
   */
  private static final Pattern VANILLA_KEY = Pattern.compile("[a-z_]+\\.minecraft\\.([a-z0-9_./]+)");
  /**
   * Roman numerals for enchantment levels 1 to 10; other levels print as plain numbers.
   */
  private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

  private SpigotText() {}

  private static ComponentFlattener flattener() {
    return ComponentFlattener.builder()
        .mapper(TextComponent.class, TextComponent::content)
        // Key bindings render as their key name.
        .mapper(KeybindComponent.class, KeybindComponent::keybind)
        // No translation table here: render the key as readable text.
        .mapper(TranslatableComponent.class, SpigotText::readable)
        .mapper(ScoreComponent.class, component -> "")
        // A selector renders as its literal pattern.
        .mapper(SelectorComponent.class, SelectorComponent::pattern)
        .build();
  }

  /** Renders a translation key as readable text without a client translation table. */
  static String readable(TranslatableComponent component) {
    String fallback = component.fallback();
    // A non-empty fallback always wins over the key.
    if (fallback != null && !fallback.isEmpty()) {
      return fallback;
    }
    String key = component.key();
    if (key.startsWith("enchantment.level.")) {
      try {
        int level = Integer.parseInt(key.substring("enchantment.level.".length()));
        // For example enchantment.level.3 gives III and enchantment.level.12 gives 12; a
        // non-numeric suffix falls through to the key handling below.
        if (level >= 1 && level <= ROMAN.length) {
          return ROMAN[level - 1];
        }
        return String.valueOf(level);
      } catch (NumberFormatException ignored) {
        // Keep a malformed key visible instead of inventing a roman numeral.
      }
    }
    Matcher matcher = VANILLA_KEY.matcher(key);
    if (!matcher.matches()) {
      // Keys that do not match the pattern, for example ones containing capitals, are shown
      // unchanged.
      return key;
    }
    String path = matcher.group(1);
    // Only the segment after the last dot or slash is kept: item.minecraft.diamond_sword becomes
    // Diamond Sword, and a path a.b_c becomes B C.
    int separator = Math.max(path.lastIndexOf('.'), path.lastIndexOf('/'));
    if (separator >= 0) {
      path = path.substring(separator + 1);
    }
    StringBuilder readable = new StringBuilder();
    for (String word : path.split("_")) {
      // Empty pieces from doubled or leading underscores are skipped; if none remain, the raw key
      // is returned.
      if (word.isEmpty()) {
        continue;
      }
      if (readable.length() > 0) {
        readable.append(' ');
      }
      readable.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return readable.length() == 0 ? key : readable.toString();
  }

  static String legacy(Component text) {
    // Null serializes to an empty string, never to null.
    return text == null ? "" : LEGACY.serialize(text);
  }

  static Component parse(String legacy) {
    // Null or empty input parses to Component.empty() rather than null.
    return legacy == null || legacy.isEmpty() ? Component.empty() : LEGACY.deserialize(legacy);
  }

  /**
   * Legacy item line; a non-italic component that does not open with a colour code gets a style reset in front so
   * the item's default italic does not apply.
   */
  static String itemLine(Component text) {
    String legacy = legacy(text);
    // Only an explicit italic FALSE triggers the reset: plain non-italic Sword becomes the reset
    // code followed by Sword, while a line that already opens with a colour code is left as is.
    if (text != null
        && text.decoration(TextDecoration.ITALIC) == TextDecoration.State.FALSE
        && !startsWithColour(legacy)) {
      return "§r" + legacy;
    }
    return legacy;
  }

  /** True when a legacy string already opens with a colour or reset code. */
  private static boolean startsWithColour(String legacy) {
    if (legacy.length() < 2 || legacy.charAt(0) != LegacyComponentSerializer.SECTION_CHAR) {
      return false;
    }
    char code = Character.toLowerCase(legacy.charAt(1));
    // Accepts colour digits 0-9 and a-f in either case, the reset code r and the hex marker x;
    // formatting codes such as bold do not count.
    return code >= '0' && code <= '9' || code >= 'a' && code <= 'f' || code == 'r' || code == 'x';
  }

  /**
   * Largest legacy form that fits a display limit and never ends mid colour code.
   */
  static String limit(String legacy, int max) {
    if (legacy == null || legacy.length() <= max) {
      return legacy;
    }
    String cut = legacy.substring(0, max);
    // Only the last hex marker in the kept text is checked, lower-case first, then upper-case.
    int marker = cut.lastIndexOf(LegacyComponentSerializer.SECTION_CHAR + "x");
    if (marker < 0) {
      marker = cut.lastIndexOf(LegacyComponentSerializer.SECTION_CHAR + "X");
    }
    // A hex code needs its marker plus twelve more characters (§x§R§R§G§G§B§B): anything shorter is orphaned.
    if (marker >= 0 && cut.length() - marker < 14) {
      // Example: with max 10 and a marker at index 4, only 6 of its 14 characters survive, so the
      // cut ends at index 4.
      cut = cut.substring(0, marker);
    }
    // Trailing section signs left without their code character are removed one by one, so the
    // result never ends in a bare prefix.
    while (!cut.isEmpty() && cut.charAt(cut.length() - 1) == LegacyComponentSerializer.SECTION_CHAR) {
      cut = cut.substring(0, cut.length() - 1);
    }
    return cut;
  }

  /**
   * True when the component or any descendant is a kind that legacy text cannot represent (translatable, keybind,
   * score, selector or NBT).
   */
  static boolean needsJson(Component component) {
    if (component == null) {
      return false;
    }
    if (component instanceof TranslatableComponent
        || component instanceof KeybindComponent
        || component instanceof ScoreComponent
        || component instanceof SelectorComponent
        || component instanceof BlockNBTComponent
        || component instanceof EntityNBTComponent
        || component instanceof StorageNBTComponent) {
      return true;
    }
    // Children are checked depth-first, and the search stops at the first match.
    for (Component child : component.children()) {
      if (needsJson(child)) {
        return true;
      }
    }
    return false;
  }
}

/**
 * Holds the game's fixed English strings as static arrays that callers index: menu, option, mode,
 * difficulty and common labels, four hospital names, four end messages and four rows of body-part
 * names. It also has on-screen keyboard keys and scoreMessage, which builds the score sentence.
 * Characters such as the apostrophe, comma, '!' and '$' have no glyph in FontRenderer, so drawText
 * would skip them.
 */
final class GameText {
  static final String[] commonLabels = { "Select", "Back", "Exit", "Continue",
      "Play", "Next", "Menu", "Restart", "Yes", "No", "Pause", "Next" };

  static final String[] endMessages = {
    "You have graduated from Medical School to premier Dino General.",
    "Good job! You have now been promoted to Haunted Hillside Hospital.",
    "Congratulations! You are now transported to premier Spaceport Medical.",
    "Congratulations! You have cured all the patients! You have been named Surgeon General Chairman and may retire wealthy." };

  static final String[] mainMenuItems = { "PLAY GAME", "OPTIONS", "HELP", "EXIT" };

  static final String[] optionItems = { "SOUND", "ABOUT", "HIGH SCORE", "RESET SCORE" };

  static final String[] modeItems = {
      "Play Alone", "With Friends" };

  static final String[] difficultyItems = { "Normal", "Code Blue" };

  static final String[] hospitalNames = { "Classic Memorial", "Dino General",
      "Haunted Hillside", "SpacePort Medical" };

  /**
   * StringBuffer appends give "PLAYER, your score is $250." for username "PLAYER" and score 250.
   */
  static final String scoreMessage(String username, int score) {
    return new StringBuffer().append(username).append(
        ", your score is $").append(score).append(".").toString();
  }

  static final String[] optionsMenuItems = { "SOUND", "MAIN MENU", "HELP", "CONTROLS" };

  /**
   * The 38 keys hold letters at 0-25 and digits at 26-35, the same order as FontRenderer's glyph
   * indices, then "<" at 36 and "SUBMIT" at 37.
   */
  static final String[] keyboardChars = {
    "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
    "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "<", "SUBMIT" };

  /**
   * The first row has 12 names and the other three have 16, so indices 12 to 15 exist only in rows
   * 1 to 3.
   */
  static final String[][] bodyPartNames = {
    { "Foot Stool", "Knee Cap", "Water on the Knee", "Stomach Pump",
        "Bread Basket", "Butterflies in the Stomach", "Wish Bone",
        "Broken Heart", "Wind Pipe", "Adam's Apple", "Vocal Chord",
        "Ear Drum" },
    { "Foot Stool", "Knee Cap", "Primordial Ooze", "Stomach Pump",
        "Bread Basket", "Butterflies in the Stomach", "Caveman's Bone",
        "Jurrasic Heart", "Oil Pipeline", "Adam's Apple", "Vocal Chord",
        "Ear Drum", "Sabre Tooth", "Bed Rock", "Dino Roll", "Glacial Ice" },
    { "Foot Stool", "Knee Cap", "Witches Brew", "Stomach Pump",
        "Bread Basket", "Butterflies", "Skeleton Bone", "Ghoulish Heart",
        "Wind Pipe", "Poison Apple", "Vocal Chord", "Ear Drum",
        "Sweet Tooth", "Tomb Stones", "Slimey Sushi", "Spooki-Frooti" },
    { "Foot Stool", "Knee Cap", "Martian Water", "Stomach Pump", "Bread Basket",
        "Space Butterflies", "Funny Bone", "Haley's Heart", "Oxygen Pipe",
        "Adam's Apple", "Vocal Chord", "Ear Drum", "Lunar Tooth", "Meteorite",
        "Space Sushi", "Nebula Sherbet" } };
}

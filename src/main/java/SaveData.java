// Used to store a game state

class SaveData {

    int level, lives; // level and lives of player
    String playerName; // name of player

    public SaveData(String s) {

        // Reads '@'-separated fields 1, 2 and 3 as level, lives and name.
        level = GameCanvas.parseIntFieldChar(s, 1, '@');
        lives = GameCanvas.parseIntFieldChar(s, 2, '@'); 
        playerName = GameCanvas.getField(s, 3, '@'); 
    }
}

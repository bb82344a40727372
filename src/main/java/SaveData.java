// Used to store a map event

class SaveData {

    int id, type; // id and type of event
    String parameter; // parameter of event

    public SaveData(String s) {

        // Reads '@'-separated fields 1, 2 and 3 as id, type and parameter.
        id = GameCanvas.parseIntFieldChar(s, 1, '@');
        type = GameCanvas.parseIntFieldChar(s, 2, '@'); 
        parameter = GameCanvas.getField(s, 3, '@'); 
    }
}

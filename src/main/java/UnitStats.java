// Represents a unit and its stats

class UnitStats {

    String title; // name of unit
    int cost; // upgrade cost
    int damage; // damage
    int range; // range of shoot/attack
    int speed; // attack speed of unit
    int health; // health
    int armor; // armor
    int mana; // mana
    int level; // level

    /**
     * Plain value holder: the arguments are stored in order with no range checks.
     */
    public UnitStats(String titleR, int costR, int damageR, int rangeR, int speedR, int healthR, int armorR, int manaR, int levelR) {

        title = titleR;
        cost = costR;
        damage = damageR;
        range = rangeR;
        speed = speedR;
        health = healthR;
        armor = armorR;
        mana = manaR;
        level = levelR; 
    } 
}

// Represents a unit and its stats

class UnitStats {

    String title; // name of unit
    int hp; // health
    int attack; // attack
    int defense; // defense
    int speed; // percent of defense that counts against heavy weapons 5 to 8
    int health; // percent of defense that counts against heavy weapons 1 to 4
    int critical; // chance of a critical hit, in percent
    int exp; // experience for defeating unit
    int money; // money for defeating unit

    /**
     * Plain value holder: the arguments are stored in order with no range checks.
     */
    public UnitStats(String titleR, int hpR, int attackR, int defenseR, int speedR, int healthR, int criticalR, int expR, int moneyR) {

        title = titleR;
        hp = hpR;
        attack = attackR;
        defense = defenseR;
        speed = speedR;
        health = healthR;
        critical = criticalR;
        exp = expR;
        money = moneyR;
    } 
}

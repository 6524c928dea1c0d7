// Stand-in for the customer display of the POS terminal model (a device): it keeps the state and
// the text last sent to the display and drives no hardware.
package calculator;

public class CalculatorController {
    private static CalculatorController instance;
    private int state;
    private String display = "";
    private boolean open;

    public static synchronized CalculatorController getInstance() {
        if (instance == null) {
            instance = new CalculatorController();
        }
        return instance;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDisplay(String text) {
        display = text;
    }

    public void reset() {
        state = 0;
        display = "";
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }
}

// Stand-in for Flutter's TextEditState (a library fragment no job reaches): called members only.
package textinput;

public class EditState {
    public String text = "";
    public int regionStart = -1;
    public int regionEnd = -1;
}

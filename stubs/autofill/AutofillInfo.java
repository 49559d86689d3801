// Stand-in for Flutter's TextInputChannel.Configuration.Autofill (a library fragment no job reaches): called members only.
package autofill;

public class AutofillInfo {
    public Object editState;
}

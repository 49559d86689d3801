// Stand-in for Flutter's TextInputChannel.Configuration (a library fragment no job reaches): called members only.
package textinput;

import autofill.AutofillInfo;

public class InputConfiguration {
    public AutofillInfo autofill;
}

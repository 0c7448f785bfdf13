package com.torvevia.datafederator.server.metadata;

public enum InputStatus
{
    MANDATORY, OPTIONAL, NONE;

    /**
     * 
     * @param i the parameter capability code (1 for mandatory, 2 for optional)
     * @return the corresponding inputStatus, any other value will return
     *         InputStatus.NONE
     */
    public static InputStatus getInputStatus(int i)
    {
        // Only codes 1 and 2 are recognised; zero, negatives and any other value give NONE rather
        // than an error.
        switch (i)
        {
        case 1:
            return InputStatus.MANDATORY;
        case 2:
            return InputStatus.OPTIONAL;
        default:
            return InputStatus.NONE;
        }
    }
}

package app.dzprinter;

import mapping.ApiLevelMapper;

public abstract class StateMap{
    // maps the values of a three-valued enum to switch case numbers
    public static final int[] indexes=new int[ApiLevelMapper.values(3).length];
    static{
        // Each entry has its own try, so one failing store does not skip the other.
        try{indexes[1]=1;
        }catch(final NoSuchFieldError ignored){}
        try{indexes[2]=2;
        }catch(final NoSuchFieldError ignored){}
    }
}

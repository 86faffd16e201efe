package com.rentevio.net;

public final class R
{
    private R()
    {

    }
}

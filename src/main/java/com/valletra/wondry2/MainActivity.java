package com.valletra.wondry2;

public class MainActivity extends android.support.v7.app.f {}

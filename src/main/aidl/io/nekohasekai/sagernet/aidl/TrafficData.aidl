package io.nekohasekai.sagernet.aidl;

parcelable TrafficData;

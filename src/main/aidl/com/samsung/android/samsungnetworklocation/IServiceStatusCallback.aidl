package com.samsung.android.samsungnetworklocation;

interface IServiceStatusCallback {
}

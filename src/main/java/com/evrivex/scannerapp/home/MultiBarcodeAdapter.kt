package com.evrivex.scannerapp.home

package com.galsario.m360.service;

parcelable AirplayBean;

package com.valmeren.applicationconnector.event;

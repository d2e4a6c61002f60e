package com.valmeren.transport.groupmembership.comlayer;

package com.ixnetia.sts.callback
